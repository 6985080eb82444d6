/*
 * Builds and drives the cephalometric 3D imaging screen. It arranges three scrollable slice panels
 * keyed CEPHX, CEPHY and CEPHZ around a shared ray-traced renderer, and adds a collapsible control
 * column of adjust, cephalometric, rendering and object-browser groups managed by one PanelFiFo.
 * Image, module, mode, slice and model events from the shared ActionController and ImageController
 * reach the listener methods, which load image data, restore saved views and move the renderer in
 * or out of this screen. Views are saved with getViewAttributes and restored with setView, which
 * use the same attribute ids for each direction key. Bulk updates turn off the controller's
 * generation state first, and turn it back on only when this screen is selected and an image is
 * available.
 */
package torrotor.ceph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.MouseListenerRendering;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;

import cyrerex.LAFConstants;
import cyrerex.borders.RoundedBorder;

import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.melmetra.View3d;
import sellemex.melmetra.ViewAttrib;

/**
 * Registered under the key returned by getUIKey for slice, mode and annotation events, and as a
 * model-change listener for landmark collections. m_Selected tracks whether this screen is the
 * active module and gates regeneration and landmark handling.
 */
public class CephUI extends AbstractUI implements ModuleChangeListener, SliceChangeListener, ActionModeChangeListener, ModelChangeListener {

    private static final long serialVersionUID = 1L;
    private int m_CurrentImageId;
    private CephCenterPanel m_CenterPanel;
    private ScrollPanel m_PanelX;
    private ScrollPanel m_PanelY;
    private ScrollPanel m_PanelZ;
    /**
     * Indices into m_PanelFiFo for the four collapsible control groups. Each index is bound to its
     * body and label by addElement, and every open or close call must use the same value.
     */
    private static final int FIFO_ADJUST = 0;
    private static final int FIFO_CEPH = 1;
    private static final int FIFO_RENDERING = 2;
    private static final int FIFO_OBJECT_BROWSER = 3;
    private JToggleButton m_ShowSagittalButton;
    private JToggleButton m_ShowCoronalButton;
    private JToggleButton m_ShowAxialButton;
    private JToggleButton m_2x2ViewButton;
    private JToggleButton m_Maximize3DRendViewButton;
    /**
     * Width and height of the most recent size passed to componentResized, written before the
     * slice panels are laid out again.
     */
    int m_CenterPanelWidth = 0;
    int m_CenterPanelHeight = 0;
    HashMap<Integer, SurfaceOverlayModel> m_SurfaceOverlayModels = new HashMap<Integer, SurfaceOverlayModel>();
    ArrayList<Integer> m_AddedSurfaces = new ArrayList<Integer>();
    private IRxApplication m_App;
    /**
     * True only while setImageVisible runs; a finally block resets it, so an exception cannot
     * leave it set.
     */
    boolean setImageInProgress = false;

    /**
     * True only while image event 2 is being handled; reset in a finally block.
     */
    boolean openImageInProgress = false;

    /**
     * True only while image event 3 clears the data; reset in a finally block.
     */
    boolean clearImageInProgress = false;

    /**
     * Visibility flags for nerves and profaces, and for each surface overlay in the map below
     * keyed by overlay id. setObjectVisibility captures them before hiding everything, and
     * resetObjectVisibility puts them back.
     */
    private boolean m_NervesVisible;

    private HashMap<Integer, Boolean> m_surfaceModelsVisible = new HashMap<Integer, Boolean>();

    private boolean m_profacesVisible;

    /**
     * Order matters here. The ceph container must be fetched before CephObjectBrowsers is built
     * from it, and the FiFo must exist before create_GUI registers panels in it.
     * setObjectVisibility runs after the GUI exists because it ends by refreshing Java 3D on the
     * renderer panel. m_Selected starts false, so nothing regenerates until a module change
     * selects this screen.
     */
    public CephUI(Frame owner, boolean enableRenderer, RendererPanelRT rendererPanel, Img3DModule module, ImageController imageController, ActionController actionController, IImagingProxy imagingProxy, IRxApplication app) {
        super(owner, imageController.getCephOrientations(), enableRenderer, rendererPanel, module, imageController, actionController);
        m_App = app;
        cephContainer_ = m_Controller.getCephContainer();
        m_Controller.addAnatomicLandmarkCollectionChangeListener(this);
        m_PanelFiFo = new PanelFiFo(true);
        cephObjectBrowsers_ = new CephObjectBrowsers(this, getUIKey(), cephContainer_, m_Controller);
        create_GUI();
        setObjectVisibility();
        updateLocalSettingsState();
        m_Selected = false;
    }

    @Override
    public Img3DModule getModule() {
        return m_Img3DModule;
    }

    /**
     * Forwards to the controller under this screen's key, so the listener is registered for the
     * ceph screen only.
     */
    public void addAnnotationListener(AnnotationChangeListener listener) {
        m_Controller.addAnnotationChangeListener(getUIKey(), listener);
    }

    /**
     * Registers this UI for slice and mode events first. Then, only when rendering is enabled and
     * the Java 3D Canvas3D class can be loaded, it wires the renderer panel to the same events and
     * adds the maximize and restore actions. Any Throwable from the class lookup, linkage errors
     * included, is logged and leaves the renderer unwired, while the slice panels are still built.
     */
    private void create_GUI() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground(Color.BLACK);
        m_ActionRestore = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
                restorePanels();

            }
        };
        m_ActionMaxR = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
                maximizeR();
            }
        };
        m_Controller.addSliceChangeListener(getUIKey(), this);
        m_Controller.addModeChangeListener(getUIKey(), this);
        if (m_RendereringEnabled) {
            try {
                Class.forName("javax.media.j3d.Canvas3D");
                m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
                m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
                m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
                m_ImageController.addImageChangeListener(m_RendererPanel);
                m_Controller.addAnatomicLandmarkCollectionChangeListener(m_RendererPanel);
            } catch (Throwable t) {
                RxLogWriter.LOG.catching(t);
            }
        }
        // The key string given to each scroll panel selects its direction; the same strings are
        // used below for every thickness, distance, grid and mirror lookup.
        m_PanelX = new ScrollPanel(this, m_ImageController, m_Controller, "CEPHX");
        m_PanelX.setAlignmentX(LEFT_ALIGNMENT);
        m_PanelX.setAlignmentY(TOP_ALIGNMENT);
        m_PanelX.setBackground(Color.BLACK);
        m_PanelX.resetImageCaches();
        m_PanelY = new ScrollPanel(this, m_ImageController, m_Controller, "CEPHY");
        m_PanelY.setAlignmentX(LEFT_ALIGNMENT);
        m_PanelY.setAlignmentY(TOP_ALIGNMENT);
        m_PanelY.setBackground(Color.BLACK);
        m_PanelY.resetImageCaches();
        m_PanelZ = new ScrollPanel(this, m_ImageController, m_Controller, "CEPHZ");
        m_PanelZ.setAlignmentX(LEFT_ALIGNMENT);
        m_PanelZ.setAlignmentY(TOP_ALIGNMENT);
        m_PanelZ.setBackground(Color.BLACK);
        m_PanelZ.resetImageCaches();
        // Only the center panel is added to this component. The control column built next is
        // handed to the module through setControlPanel instead.
        m_CenterPanel = new CephCenterPanel(this, m_PanelX, m_PanelY, m_PanelZ);
        m_CenterPanel.setVisible(true);
        createControlPanel();
        add(m_CenterPanel);
        setBackground(Color.BLACK);
    }

    /**
     * Builds the control column. Each group gets a clickable label and a body registered with
     * m_PanelFiFo under its FIFO index, and the object-browser group is appended last. Slider
     * listeners are attached only after all groups exist, and the default window, level and
     * sharpen are set after that.
     */
    private void createControlPanel() {
        m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ControlPanel.setBackground(LAFConstants.grey7);
        Border inner = new RoundedBorder(10, 1.5f, LAFConstants.TOOLBAR_BORDER_DARK);
        Border outer = BorderFactory.createEmptyBorder(0, 3, 0, 2);
        m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
        m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);
        RomexisToolBar.registerMainToolBar(m_ControlPanel, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_CEPH,
                "3D Surgery");
        // -- ADJUST PANEL
        m_AdjustPanel = createAdjustPanel();
        m_AdjustPanel = UITools.wrapInStrutPanel(m_AdjustPanel);
        // label with toggle function
        m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true);
        // Clicking the label closes an open group. A closed group opens only when an image is
        // loaded. Either way the object browser is opened afterwards so it stays in view.
        m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent me) {
                if (m_AdjustPanel.isVisible()) {
                    m_PanelFiFo.close(FIFO_ADJUST);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        m_PanelFiFo.open(FIFO_ADJUST);
                    }
                }
                openObjectBrowserPanel();
            }
        });
        m_PanelFiFo.addElement(FIFO_ADJUST, m_AdjustPanel, m_AdjustLabelPanel, 10, false);
        // The adjust body starts hidden until the FiFo opens it, while the cephalometric and
        // rendering bodies below start visible.
        m_AdjustPanel.setVisible(false);
        m_ControlPanel.add(m_AdjustLabelPanel);
        m_ControlPanel.add(m_AdjustPanel);
        m_ControlPanel.add(Box.createVerticalStrut(2));

        m_CephalometricToolsPanel = createCephalometricToolsPanel();
        m_CephalometricToolsLabelPanel = getExpandLabelPanel(ResImg3D.L_CEPHALOMETRIC_TOOLS, true);
        m_CephalometricToolsLabelPanel.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent me) {
                if (m_CephalometricToolsPanel.isVisible()) {
                    m_PanelFiFo.close(FIFO_CEPH);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        m_PanelFiFo.open(FIFO_CEPH);
                    }
                }
                openObjectBrowserPanel();
            }
        });
        m_PanelFiFo.addElement(FIFO_CEPH, m_CephalometricToolsPanel, m_CephalometricToolsLabelPanel, 10, false);
        m_CephalometricToolsPanel.setVisible(true);
        m_ControlPanel.add(m_CephalometricToolsLabelPanel);
        m_ControlPanel.add(m_CephalometricToolsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(2));
        // -- RENDERING PANEL
        m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true); // label with toggle function
        m_RendPanel = createRendCntlPanel(true);
        m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);
        // Unlike the other group labels, toggling the rendering group does not reopen the object
        // browser.
        m_RendLabelPanel.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent me) {
                if (m_RendPanel.isVisible()) {
                    m_PanelFiFo.close(FIFO_RENDERING);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        m_PanelFiFo.open(FIFO_RENDERING);
                    }
                }
            }
        });
        m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
        m_PanelFiFo.addElement(FIFO_RENDERING, m_RendPanel, m_RendLabelPanel, 18, false);
        m_RendPanel.setVisible(true);
        m_ControlPanel.add(m_RendLabelPanel);
        m_ControlPanel.add(m_RendPanel);
        m_ControlPanel.add(Box.createVerticalStrut(2));
        addObjectBrowserGroup(FIFO_OBJECT_BROWSER);
        // Listeners to Sliders
        m_WindowSliderChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int window = updateWindowLabel();
                int level = m_ImageController.getLevelValue();
                m_ImageController.updateLookupTable(window, level);
                m_ImageController.lookupTableChanged();
            }
        };
        m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);
        m_LevelSliderChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int level = updateLevelLabel();
                int window = m_ImageController.getWindowValue();
                m_ImageController.updateLookupTable(window, level);
                m_ImageController.lookupTableChanged();
            }
        };
        m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);
        // Sharpen changes only the sharpen value, but the lookup-table notification still fires so
        // the views redraw.
        m_SharpenSliderChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int sharpen = updateSharpenLabel();
                m_ImageController.setSharpen(sharpen);
                m_ImageController.lookupTableChanged();
            }
        };
        m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
        // Controller window and level are divided by 16 before going to the sliders, the same
        // scaling used when image event 6 resyncs them; a default window of 4000 becomes slider
        // value 250. Sharpen is passed unscaled.
        setWindow(m_ImageController.getDefaultWindow() / 16);
        setLevel(m_ImageController.getDefaultLevel() / 16);
        setSharpen(m_ImageController.getDefaultSharpen());
        // Zoom mode starts on, matching the zoom button, which is created selected.
        m_Controller.setZoomMode(getUIKey(), true);
    }

    /**
     * Stacks the thickness combo, the window, level and sharpen sliders, and the layout and view
     * toggle toolbar, separated by fixed gaps of 10 and 14 pixels.
     */
    protected JPanel createAdjustPanel() {
        JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        adjustPanel.setOpaque(false);
        adjustPanel.setBackground(LAFConstants.grey7);
        adjustPanel.setAlignmentX(0.5f);
        JPanel resamplingPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        resamplingPanel.setOpaque(false);
        resamplingPanel.setBackground(LAFConstants.grey7);
        resamplingPanel.setAlignmentX(0.5f);
        resamplingPanel.add(createThicknessComboPanel());
        adjustPanel.add(resamplingPanel);
        adjustPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        JPanel panel = createAdjustPanelSliders();
        panel.setOpaque(false);
        adjustPanel.add(panel);
        adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));
        JPanel buttonPanel = createAdjustButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_CEPH,
                RomexisToolBar.TOOLBAR_SUB_3DIMAGING_CEPH_S1);
        adjustPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(0.5f);
        return adjustPanel;
    }

    /**
     * Builds the adjust toolbar from toggle buttons in display order: the maximize-rendering and
     * 2x2 layout switches, the sagittal, coronal and axial slice toggles, then zoom, overlay lines
     * and histogram. The same buttons, preceded by the group label string, are appended to
     * m_PopupButtonList so the popup offers the same actions.
     */
    protected JPanel createAdjustButtonPanel(int maintoolbar, int subtoolbar) {
        Action action = null;
        boolean isModeButton = true; // all of these are modes
        boolean toggleButton = true; // all buttons on this panel are toggle buttons
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        isModeButton = true;
        toggleButton = true;
        action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
                setMaximizeRenderingLayout();
            }
        };
        // The maximize-rendering layout is the starting layout, so its button starts selected and
        // the 2x2 button starts cleared. set2x2Layout and setMaximizeRenderingLayout keep exactly
        // one of the two selected.
        m_Maximize3DRendViewButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_superimpose_switch_3.png"),
                ResImg3D.loadIcon("i_superimpose_switch_3_s.png"), ResImg3D.loadIcon("i_superimpose_switch_3_s.png"),
                ResImg3D.TIP_CEPH_MAXIMIZE_3D_REND_VIEW, toggleButton, "ResImg3D.I_CEPH_MAXIMIZE_3D_REND_VIEW");
        m_Maximize3DRendViewButton.setSelected(true);
        buttonList.add(m_Maximize3DRendViewButton);
        isModeButton = true;

        toggleButton = true;
        action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
                set2x2Layout();
            }
        };
        m_2x2ViewButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_superimpose_switch_4.png"),
                ResImg3D.loadIcon("i_superimpose_switch_4_s.png"), ResImg3D.loadIcon("i_superimpose_switch_4_s.png"),
                ResImg3D.TIP_CEPH_SET_2X2_VIEW, toggleButton, "ResImg3D.I_CEPH_SET_2X2_VIEW");
        m_2x2ViewButton.setSelected(false);
        buttonList.add(m_2x2ViewButton);
        isModeButton = true;
        toggleButton = true;
        action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
                // Each slice toggle shows or hides one direction panel by key, then re-syncs the
                // renderer's slice planes so the 3D view only draws planes for visible panels.
                m_CenterPanel.showSlicePanel("CEPHX", ((AbstractButton) e.getSource()).isSelected());
                updateRenderingPlaneVisibility();
            }
        };
        m_ShowSagittalButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_compare_sagittal.png"),
                ResImg3D.loadIcon("i_compare_sagittal_s.png"), ResImg3D.loadIcon("i_compare_sagittal_s.png"),
                ResImg3D.L_COMPARE_SAGITTAL_VIEW, toggleButton, "ResImg3D.L_COMPARE_SAGITTAL_VIEW");
        m_ShowSagittalButton.setSelected(true);
        buttonList.add(m_ShowSagittalButton);
        isModeButton = true;

        toggleButton = true;
        action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
                m_CenterPanel.showSlicePanel("CEPHY", ((AbstractButton) e.getSource()).isSelected());
                updateRenderingPlaneVisibility();
            }
        };
        m_ShowCoronalButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_compare_coronal.png"),
                ResImg3D.loadIcon("i_compare_coronal_s.png"), ResImg3D.loadIcon("i_compare_coronal_s.png"),
                ResImg3D.L_COMPARE_CORONAL_VIEW, toggleButton, "ResImg3D.L_COMPARE_CORONAL_VIEW");
        m_ShowCoronalButton.setSelected(true);
        buttonList.add(m_ShowCoronalButton);
        isModeButton = true;

        toggleButton = true;
        action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
                m_CenterPanel.showSlicePanel("CEPHZ", ((AbstractButton) e.getSource()).isSelected());
                updateRenderingPlaneVisibility();
            }
        };
        m_ShowAxialButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_compare_axial.png"),
                ResImg3D.loadIcon("i_compare_axial_s.png"), ResImg3D.loadIcon("i_compare_axial_s.png"),
                ResImg3D.L_COMPARE_AXIAL_VIEW, toggleButton, "ResImg3D.L_COMPARE_AXIAL_VIEW");
        m_ShowAxialButton.setSelected(true);
        buttonList.add(m_ShowAxialButton);
        action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
                // The zoom toggle sends its own new selected state to the controller under this
                // screen's key.
                m_Controller.setZoomMode(getUIKey(), ((AbstractButton) e.getSource()).isSelected());
            }
        };
        AbstractButton button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_zoom.png"),
                ResImg3D.loadIcon("i_zoom_s.png"), null, ResImg3D.TIP_ZOOM_MODE, toggleButton, "ResImg3D.TIP_ZOOM_MODE");
        m_ButtonZoom = (JToggleButton) button;
        m_ButtonZoom.setSelected(true);
        buttonList.add(button);
        action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
                boolean show = ((AbstractButton) e.getSource()).isSelected();
                // onToggleOverlay receives the new selection, true when the button has just been
                // turned on.
                onToggleOverlay(show);
            }
        };
        button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_show_orient_lines.png"),
                ResImg3D.loadIcon("i_show_orient_lines_s.png"), null, ResImg3D.TIP_SHOW_ANNOS, toggleButton,
                "ResImg3D.TIP_SHOW_ANNOS");
        m_ButtonShowOLns = (JToggleButton) button;
        m_ButtonShowOLns.setSelected(true);
        buttonList.add(button);
        action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
                onHistogramDialog();
            }
        };
        button = ButtonFactory.createButton(action, ResImg.loadIcon("i_measure_histogram.png"), ResImg.loadIcon("i_measure_histogram_s.png"),
                null, ResImg.L_TB_3DH_ADJUST_LEVELS, toggleButton, "ResImg.L_TB_3DH_ADJUST_LEVELS");
        // The histogram toggle is the only button here that starts unselected.
        button.setSelected(false);
        m_HistogramDlgButton = (JToggleButton) button;
        buttonList.add(button);
        // -- Create TOOLBARS --
        final int VERTICAL = -1;
        int buttonsPerRow = 6;
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_ADJUST, buttonList, VERTICAL * buttonsPerRow, maintoolbar, subtoolbar, true, false);
        buttonPanel.add(tbg0);
        buttonPanel.setOpaque(false);
        buttonPanel.setAlignmentX(0.5f);
        // fill popup
        // insert the length and labels into the PopupMenu
        m_PopupButtonList.add(new String(ResImg3D.L_ADJUST)); // AdjustLabel
        m_PopupButtonList.addAll(buttonList);
        return buttonPanel;
    }

    /**
     * Planes are drawn only while the XYZ-plane button is selected, and then one for each slice
     * panel the center panel reports visible. Otherwise all three are hidden.
     */
    @Override
    protected void updateRenderingPlaneVisibility() {
        if (m_ButtonXYZPlane.isSelected()) {
            m_RendererPanel.onShowCephSlicePlanes(m_CenterPanel.isXDirVisible(), m_CenterPanel.isYDirVisible(),
                    m_CenterPanel.isZDirVisible());
        } else {
            m_RendererPanel.onShowCephSlicePlanes(false, false, false);
        }
    }

    /**
     * Switches to the 2x2 grid. All three slice panels are forced visible and the per-direction
     * toggles are disabled. Their selection is left untouched, so setMaximizeRenderingLayout can
     * later show the same set again. Ray-tracing zoom is reset to 0.5.
     */
    private void set2x2Layout() {
        m_2x2ViewButton.setSelected(true);
        m_Maximize3DRendViewButton.setSelected(false);
        m_ShowSagittalButton.setEnabled(false);
        m_ShowCoronalButton.setEnabled(false);
        m_ShowAxialButton.setEnabled(false);
        m_CenterPanel.setLayout(CephCenterPanel.LAYOUT_2X2, true, true, true);
        m_RendererPanel.m_RayTracingPanel.setZoom(0.5);

        updateRenderingPlaneVisibility();
    }

    /**
     * Switches to the renderer-dominated layout, re-enables the slice toggles and shows only the
     * panels they select. Unlike set2x2Layout, it forces a ray-tracing refresh after the zoom
     * change.
     */
    private void setMaximizeRenderingLayout() {
        m_Maximize3DRendViewButton.setSelected(true);
        m_2x2ViewButton.setSelected(false);
        m_ShowSagittalButton.setEnabled(true);
        m_ShowCoronalButton.setEnabled(true);
        m_ShowAxialButton.setEnabled(true);
        m_CenterPanel.setLayout(CephCenterPanel.LAYOUT_MAXIMIZE_RENDERING, m_ShowSagittalButton.isSelected(),
                m_ShowCoronalButton.isSelected(), m_ShowAxialButton.isSelected());
        updateRenderingPlaneVisibility();
        m_RendererPanel.m_RayTracingPanel.setZoom(0.5);
        m_RendererPanel.updateRaytracing();
    }

    /**
     * The direction argument is ignored; every call just re-syncs the renderer's slice planes with
     * the visible panels.
     */
    public void setVisibleMPRPanel(String direction) {
        updateRenderingPlaneVisibility();
    }

    /**
     * Builds the object-browser group. CephObjectBrowsers creates each of the four plane browsers
     * at the current control width only if it does not have one yet, so a repeated call reuses
     * them. Their base panels and the view browser's are stacked in one panel, which is registered
     * under fifoIndex.
     */
    @Override
    protected void addObjectBrowserGroup(final int fifoIndex) {
        if (cephObjectBrowsers_.getCephSagittalPlaneObjectBrowser() == null) {
            cephObjectBrowsers_.createCephSagittalPlaneObjectBrowser(m_ControlElementWidth);
        }
        if (cephObjectBrowsers_.getCephCoronalPlaneObjectBrowser() == null) {
            cephObjectBrowsers_.createCephCoronalPlaneObjectBrowser(m_ControlElementWidth);
        }
        if (cephObjectBrowsers_.getCephAxialPlaneObjectBrowser() == null) {
            cephObjectBrowsers_.createCephAxialPlaneObjectBrowser(m_ControlElementWidth);
        }
        if (cephObjectBrowsers_.getCephOtherPlaneObjectBrowser() == null) {
            cephObjectBrowsers_.createCephOtherPlaneObjectBrowser(m_ControlElementWidth);
        }
        JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        groupsPanel.setBackground(LAFConstants.grey7);
        // add each object browser group to the ui
        groupsPanel.add(cephObjectBrowsers_.getCephSagittalPlaneObjectBrowser().getBasePanel());
        groupsPanel.add(cephObjectBrowsers_.getCephCoronalPlaneObjectBrowser().getBasePanel());
        groupsPanel.add(cephObjectBrowsers_.getCephAxialPlaneObjectBrowser().getBasePanel());
        groupsPanel.add(cephObjectBrowsers_.getCephOtherPlaneObjectBrowser().getBasePanel());
        groupsPanel.add(m_ViewObjBGrp.getBasePanel());
        groupsPanel.add(m_ViewObjBGrp.getBasePanel());
        m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ObjectBrowserPanel.add(groupsPanel);
        m_ObjectBrowserPanel.setBackground(LAFConstants.grey7);
        m_ObjectBrowserPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // label with toggle function
        m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
        // The group opens only when an image is loaded; the object browser is then opened and the
        // FiFo is told to open fifoIndex.
        m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                if (m_ObjectBrowserPanel.isVisible()) {
                    m_PanelFiFo.close(fifoIndex);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        openObjectBrowserPanel();
                        m_PanelFiFo.open(fifoIndex);
                    }
                }
            }
        });
        // This group alone is registered with 0 and true, and its body starts visible.
        m_PanelFiFo.addElement(fifoIndex, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
        m_ObjectBrowserPanel.setVisible(true);
        m_ControlPanel.add(m_ObjectBrowserLabelPanel);
        m_ControlPanel.add(m_ObjectBrowserPanel);
    }

    /**
     * Always opens FIFO_OBJECT_BROWSER, whatever index addObjectBrowserGroup was given.
     */
    public void openObjectBrowserPanel() {
        m_PanelFiFo.open(FIFO_OBJECT_BROWSER);
    }

    @Override
    protected void maximizeR() {
        if (!m_ImageController.imageAvailable()) {
            return;
        }
    }

    /**
     * Restores the layout with all three slice panels visible.
     */
    @Override
    protected void restorePanels() {
        boolean showSagittal = true;
        boolean showCoronal = true;
        boolean showAxial = true;
        restorePanels(showSagittal, showCoronal, showAxial);
    }

    /**
     * Sets the three slice toggles first so that the button state matches the layout the center
     * panel then builds around the renderer.
     */
    private void restorePanels(boolean showSagittal, boolean showCoronal, boolean showAxial) {
        m_ShowSagittalButton.setSelected(showSagittal);
        m_ShowCoronalButton.setSelected(showCoronal);
        m_ShowAxialButton.setSelected(showAxial);
        m_CenterPanel.restorePanels(m_RendererPanel, showSagittal, showCoronal, showAxial);
    }

    /**
     * Collects this screen's state as ViewAttrib records for saving a view. For each of CEPHZ,
     * CEPHX and CEPHY it writes thickness under id 4 and distance under id 5, then mirror mode
     * under id 54 as 1 or 0, then panel count under id 6 and row count under id 7. Numbers pass
     * through m_DecimalFormat and back, so stored values have that format's precision. setView
     * reads the same ids.
     */
    public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer) {
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        ViewAttrib viewAttr = createViewAttrib(viewId, 4, "CEPHZ",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CEPHZ")))
                        .doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "CEPHZ",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CEPHZ")))
                        .doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 4, "CEPHX",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CEPHX")))
                        .doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "CEPHX",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CEPHX")))
                        .doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 4, "CEPHY",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CEPHY")))
                        .doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 5, "CEPHY",
                Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CEPHY")))
                        .doubleValue());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 54, "CEPHX",
                (m_PanelX.getMirrorMode()) ? 1 : 0);
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 54, "CEPHY",
                (m_PanelY.getMirrorMode()) ? 1 : 0);
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 54, "CEPHZ",
                (m_PanelZ.getMirrorMode()) ? 1 : 0);
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 6, "CEPHZ",
                m_PanelZ.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 7, "CEPHZ",
                (m_PanelZ.getRowCnt()));
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 6, "CEPHY",
                m_PanelY.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 7, "CEPHY",
                (m_PanelY.getRowCnt()));
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 6, "CEPHX",
                m_PanelX.getPanelCnt());
        attributes.add(viewAttr);
        viewAttr = createViewAttrib(viewId, 7, "CEPHX",
                (m_PanelX.getRowCnt()));
        attributes.add(viewAttr);
        // Sharpen (id 22) is stored only when nonzero. setView treats a missing id 22 as sharpen
        // 0, so both cases restore the same value.
        if (m_ImageController.getSharpen() != 0) {
            viewAttr = createViewAttrib(viewId, 22, getUIKey(), m_ImageController.getSharpen());
            attributes.add(viewAttr);
        }
        // Renderer attributes are added only when requested and a renderer exists. The sub-view
        // attributes for all three keys are always appended last.
        if (includeRenderer && m_RendererPanel != null) {
            getRendViewAttributes(viewId, attributes);
        }

        String[] moduleKeys = { "CEPHX", "CEPHY", "CEPHZ" };
        attributes.addAll(getViewSubAttributes(viewId, moduleKeys));
        return attributes;
    }

    /**
     * Applies a saved view. Generation is switched off first, so the many distance, thickness,
     * grid and slice changes do not each regenerate images. It is switched back on at the end only
     * when adjustGenerationState is true, and then only if this screen is selected and an image is
     * loaded.
     */
    public void setView(int cubeId, CView3d cview, boolean adjustGenerationState, boolean setsliders) {
        View3d view = cview.getView3d();
        m_Controller.setGenerationState(getUIKey(), false); // we don't want to update the raw image yet
        // The first orientation takes the view and is marked as turned before any slice values are
        // applied.
        m_Orientations[0].setView(cview);
        m_Orientations[0].cubeTurned(true);
        int type = Integer.valueOf(view.getViewType());
        // For view type 4 the window, level, gamma and sharpen are left as they are; every other
        // type restores them.
        if (type != 4) {
            double gamma = view.getViewGamma();
            // Gamma replaces the controller's value only when positive, but the saved gamma is
            // still passed to updateLookupTable below.
            if (gamma > 0.0) {
                m_ImageController.setGammaValue(view.getViewGamma());
            }
            int level = view.getViewLevel();
            int window = view.getViewWindow();
            ViewAttrib viewAttr = cview.getViewAttribute(22, getUIKey());
            int sharpen = 0;
            if (viewAttr != null) {
                sharpen = viewAttr.getIntValue();
            }
            // The saved level is the centre and the window the width, so level 1000 with window
            // 400 gives a table from 800 to 1200. A negative level or window leaves the table
            // unchanged, and is only logged when the sliders were to be set.
            if (setsliders && level >= 0 && window >= 0) {
                m_ImageController.updateLookupTable(level - window / 2, level + window / 2, gamma);
                m_ImageController.setSharpen(sharpen);
                m_ImageController.lookupTableChanged();
            } else {
                if (setsliders) {
                    RxLogWriter.LOG.debug("CephUI:setView:View has bad level and window values");
                }
            }
        }
        try {
            // The view name is split on ':' and for type 4 the second part is the module key. A
            // name without ':' throws an index exception, which the outer catch logs, and the
            // slice restore below is then skipped as well.
            String[] sp = view.getViewName().split(":");
            // Types 15, 1 and 7 take the else branch and restore all three directions. Type 4
            // restores only the directions its key names. Any other type restores no thickness,
            // distance or grid and goes straight to the slice positions.
            if(type != 15 && type != 1 && type != 7){
                if (type == 4) {
                    try {
                        String key = sp[1];
                        // A key ending in Z, or equal to this screen's own key, restores the CEPHZ
                        // settings. The screen key therefore matches all three checks and restores
                        // every direction.
                        if (key.endsWith("Z") || key.equals(getUIKey())) {

                            ViewAttrib viewAttr = cview.getViewAttribute(5,
                                    "CEPHZ");
                            m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CEPHZ");
                            viewAttr = cview.getViewAttribute(4, "CEPHZ");
                            m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CEPHZ");
                            viewAttr = cview.getViewAttribute(6, "CEPHZ");
                            int panelCnt = viewAttr.getIntValue();
                            viewAttr = cview.getViewAttribute(7, "CEPHZ");
                            int rowCnt = viewAttr.getIntValue();
                            // The grid is stored as total panel count and row count, so 6 panels
                            // in 2 rows gives setGridSize(3, 2). A saved row count of 0 throws
                            // ArithmeticException, which escapes the NullPointerException handler
                            // and is logged by the outer catch.
                            m_PanelZ.setGridSize(panelCnt / rowCnt, rowCnt, true);
                        }
                        if (key.endsWith("Y") || key.equals(getUIKey())) {

                            ViewAttrib viewAttr = cview.getViewAttribute(5,
                                    "CEPHY");
                            m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CEPHY");
                            viewAttr = cview.getViewAttribute(4, "CEPHY");
                            m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CEPHY");
                            viewAttr = cview.getViewAttribute(6, "CEPHY");
                            int panelCnt = viewAttr.getIntValue();
                            viewAttr = cview.getViewAttribute(7, "CEPHY");
                            int rowCnt = viewAttr.getIntValue();
                            m_PanelY.setGridSize(panelCnt / rowCnt, rowCnt, true);
                        }
                        if (key.endsWith("X") || key.equals(getUIKey())) {

                            ViewAttrib viewAttr = cview.getViewAttribute(5,
                                    "CEPHX");
                            m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CEPHX");
                            viewAttr = cview.getViewAttribute(4, "CEPHX");
                            m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CEPHX");
                            viewAttr = cview.getViewAttribute(6, "CEPHX");
                            int panelCnt = viewAttr.getIntValue();
                            viewAttr = cview.getViewAttribute(7, "CEPHX");
                            int rowCnt = viewAttr.getIntValue();
                            m_PanelX.setGridSize(panelCnt / rowCnt, rowCnt, true);
                        }
                    } catch (NullPointerException n) {
                        // no view attributes
                        RxLogWriter.LOG.catching(n);
                        // Reached when reading any attribute throws NullPointerException. Every
                        // direction then falls back to distance 2.0, thickness 0.3 and a one-panel
                        // grid, including directions already restored above.
                        m_Controller.adjustDistance(2.0, false, "CEPHX");
                        m_Controller.adjustThickness(0.3, false, "CEPHX");
                        m_PanelX.setGridSize(1, 1, true);
                        m_Controller.adjustDistance(2.0, false, "CEPHY");
                        m_Controller.adjustThickness(0.3, false, "CEPHY");
                        m_PanelY.setGridSize(1, 1, true);
                        m_Controller.adjustDistance(2.0, false, "CEPHZ");
                        m_Controller.adjustThickness(0.3, false, "CEPHZ");
                        m_PanelZ.setGridSize(1, 1, true);
                    }

                }
            }
            else {
                try {
                    ViewAttrib viewAttr = cview.getViewAttribute(5,
                            "CEPHZ");
                    // In this branch the CEPHZ distance and thickness and all three mirror flags
                    // tolerate missing attributes, with mirroring off by default. The remaining
                    // grid, distance and thickness reads have no null check and fall through to
                    // the catch below.
                    if (viewAttr != null) {
                        m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CEPHZ");
                    }
                    viewAttr = cview.getViewAttribute(4, "CEPHZ");
                    if (viewAttr != null) {
                        m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CEPHZ");
                    }
                    viewAttr = cview.getViewAttribute(54, "CEPHX");
                    if (viewAttr != null) {
                        m_Controller.mirrorView("CEPHX", viewAttr.getIntValue() == 1);
                    }
                    else {
                        m_Controller.mirrorView("CEPHX", false);
                    }
                    viewAttr = cview.getViewAttribute(54, "CEPHY");
                    if (viewAttr != null) {
                        m_Controller.mirrorView("CEPHY", viewAttr.getIntValue() == 1);
                    }
                    else {
                        m_Controller.mirrorView("CEPHY", false);
                    }
                    viewAttr = cview.getViewAttribute(54, "CEPHZ");
                    if (viewAttr != null) {
                        m_Controller.mirrorView("CEPHZ", viewAttr.getIntValue() == 1);
                    }
                    else {
                        m_Controller.mirrorView("CEPHZ", false);
                    }
                    viewAttr = cview.getViewAttribute(6, "CEPHZ");
                    int panelCnt = viewAttr.getIntValue();
                    viewAttr = cview.getViewAttribute(7, "CEPHZ");
                    int rowCnt = viewAttr.getIntValue();
                    m_PanelZ.setGridSize(panelCnt / rowCnt, rowCnt, true);
                    viewAttr = cview.getViewAttribute(5, "CEPHY");
                    m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CEPHY");
                    viewAttr = cview.getViewAttribute(4, "CEPHY");
                    m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CEPHY");
                    viewAttr = cview.getViewAttribute(6, "CEPHY");
                    panelCnt = viewAttr.getIntValue();
                    viewAttr = cview.getViewAttribute(7, "CEPHY");
                    rowCnt = viewAttr.getIntValue();
                    m_PanelY.setGridSize(panelCnt / rowCnt, rowCnt, true);

                    viewAttr = cview.getViewAttribute(5, "CEPHX");
                    m_Controller.adjustDistance(viewAttr.getDoubleValue(), false, "CEPHX");
                    viewAttr = cview.getViewAttribute(4, "CEPHX");
                    m_Controller.adjustThickness(viewAttr.getDoubleValue(), false, "CEPHX");
                    viewAttr = cview.getViewAttribute(6, "CEPHX");
                    panelCnt = viewAttr.getIntValue();
                    viewAttr = cview.getViewAttribute(7, "CEPHX");
                    rowCnt = viewAttr.getIntValue();
                    m_PanelX.setGridSize(panelCnt / rowCnt, rowCnt, true);
                } catch (NullPointerException n) {
                    // no view attributes
                    RxLogWriter.LOG.catching(n);
                    // This fallback resets distance and grid only; thicknesses keep whatever was
                    // set before the failure.
                    m_Controller.adjustDistance(2.0, false, "CEPHX");
                    m_PanelX.setGridSize(1, 1, true);
                    m_Controller.adjustDistance(2.0, false, "CEPHY");
                    m_PanelY.setGridSize(1, 1, true);
                    m_Controller.adjustDistance(2.0, false, "CEPHZ");
                    m_PanelZ.setGridSize(1, 1, true);
                }
                // Renderer and sub-view attributes are restored only for types 15, 1 and 7, and
                // they are restored even after the fallback above.
                setRendViewAttributes(cview);
                setViewSubAttributes(cview);
            }

            // Each direction's slice position prefers attribute 23. Without it, the view's own
            // slice coordinate is used if it is non-negative; otherwise the slice is left
            // unchanged.
            ViewAttrib viewAttrib = cview.getViewAttribute(23, "CEPHX");
            if (viewAttrib != null) {
                double slice = viewAttrib.getDoubleValue();
                m_Controller.sliceChange("CEPHX", slice, false);
            } else {
                if (view.getSliceX() >= 0) {
                    m_Controller.sliceChange("CEPHX", view.getSliceX(), false);
                }
            }
            viewAttrib = cview.getViewAttribute(23, "CEPHY");
            if (viewAttrib != null) {
                double slice = viewAttrib.getDoubleValue();
                m_Controller.sliceChange("CEPHY", slice, false);
            } else {
                if (view.getSliceY() >= 0) {
                    m_Controller.sliceChange("CEPHY", view.getSliceY(), false);
                }
            }
            viewAttrib = cview.getViewAttribute(23, "CEPHZ");
            if (viewAttrib != null) {
                double slice = viewAttrib.getDoubleValue();
                m_Controller.sliceChange("CEPHZ", slice, false);
            } else {
                if (view.getSliceZ() >= 0) {
                    m_Controller.sliceChange("CEPHZ", view.getSliceZ(), false);
                }
            }

        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        if (adjustGenerationState) {
            m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
        }
    }

    /**
     * Restores sub-view values for every option id in SliceViewOptions.SLICEVIEWOPTS. Stored
     * positions are offset by 1000, so a view position of 1003 sets sub-view 3 for the attribute's
     * module key.
     */
    private void setViewSubAttributes(CView3d cview) {
        int[] ViewAttrList = SliceViewOptions.SLICEVIEWOPTS;
        for (int attrId : ViewAttrList) {
            ArrayList<ViewAttrib> viewAttrList = cview.getViewAttributeList(attrId);
            for (ViewAttrib att : viewAttrList) {
                String moduleKey = att.getModuleKey();
                double subVal = att.getDoubleValue();
                int subPos = att.getViewPosition() - 1000;
                m_Controller.setStoredSubViewValue(subPos, attrId, subVal, moduleKey);
            }
        }
    }

    /**
     * Only event id 3 is handled. When the event names this screen and rendering is on, the shared
     * renderer panel is moved in and the screen is reset. When it names another module, the
     * analysis dialog and ceph objects are hidden and the renderer panel is removed. Without
     * rendering, only the selection flag and generation state change.
     */
    public void moduleChangePerformed(ModuleChangeEvent event) {
        int id = event.getID();
        if (id == 3) {
            m_Controller.setDefaultEditState(getUIKey());
            m_CurrentModel2D = null;
            if (m_RendereringEnabled) {
                if (event.getModuleKey() == getUIKey()) {
                    cephContainer_.setIncludeSegmentTransform(false);
                    cephContainer_.setIncludeHeadOrientation(true);
                    m_RendererPanel.showMaximizeButton(false);
                    initAnalysisDialog();
                    boolean found = false;
                    // The renderer panel is shared, so it is added to the center panel only when
                    // it is not already a child.
                    for (Component c : m_CenterPanel.getContainerRenderer().getComponents()) {
                        if (c == m_RendererPanel) {
                            found = true;
                        }
                    }
                    if (!found) {
                        m_CenterPanel.addRendererPanel(m_RendererPanel);
                        m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    } else {
                        RxLogWriter.LOG.debug("VoxelCubeUI:moduleChangePerformed:rendering panel already added to current UI");
                    }
                    // Ceph object visibility and the selected analysis are reapplied before
                    // m_Selected becomes true and generation is turned on.
                    initVisibilityOfCephObjects();
                    onCephAnalysisComboAction(cephContainer_.getSelectedAnalysis());
                    m_RendXRayOverlayButton.setSelected(m_RendererPanel.getShowXRayOverlay());
                    m_Selected = true;
                    m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
                    m_Controller.moduleVisible(getUIKey());
                    // Sizes are recomputed on the first visit and whenever the renderer panel had
                    // to be added.
                    if (m_FirstVisit || !found) {
                        setSizes();
                        m_FirstVisit = false;
                    }
                    updateRendButtonStates();
                    updateRendSliderValues();
                    updateRenderingPlaneVisibility();
                    // resetView runs on every activation, so returning to this screen discards
                    // earlier slice, thickness and layout changes.
                    resetView();
                    cephContainer_.getRootSegment().refreshListeners();
                } else {
                    // Leaving the screen: head orientation is no longer included, the analysis
                    // dialog is emptied and hidden, ceph objects are hidden, generation stops, and
                    // the maximize button and renderer panel are detached from this screen.
                    cephContainer_.setIncludeSegmentTransform(false);
                    cephContainer_.setIncludeHeadOrientation(false);
                    analysisDialog_.removeAll();
                    analysisDialog_.setVisible(false);
                    m_ShowAnalysisButton.setSelected(false);
                    hideCephRelatedObjects();
                    m_Selected = false;
                    m_Controller.setGenerationState(getUIKey(), false, 0);
                    m_RendererPanel.showMaximizeButton(true);
                    m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_CenterPanel.removeRendererPanel(m_RendererPanel);
                }
            } else {
                cephContainer_.setIncludeSegmentTransform(false);
                cephContainer_.setIncludeHeadOrientation(false);
                analysisDialog_.removeAll();
                analysisDialog_.setVisible(false);
                m_ShowAnalysisButton.setSelected(false);
                if (event.getModuleKey() == getUIKey()) {
                    m_Selected = true;
                    m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(), 0);
                } else {
                    m_Selected = false;
                    m_Controller.setGenerationState(getUIKey(), false, 0);
                }
            }
        }
    }

    /**
     * Dispatches image events by id. Id 1 refreshes the annotation and view lists; 4 saves the
     * current state as a type-15 view on cube 0; 3 clears data; 2 loads the image; 6 resyncs the
     * sliders from the controller; 21 refreshes the head-orientation planes; 5 clears cursors; 7
     * syncs the resampling combo with the controller thickness.
     */
    public void imageChangePerformed(ImageChangeEvent event) {
        int id = event.getID();
        if (id == 1) {
            updateViews();
        } else if (id == 4) {
            // The saved view gets an empty name. Attributes from getViewAttributes come first, and
            // any attributes already on the orientation's view are appended after them.
            CView3d view = m_Orientations[0].getView(this);
            view.setViewName("");
            view.setViewType(15);
            LinkedList<ViewAttrib> attributes = getViewAttributes(view.getViewID(), true);
            LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
            if (crossAttribs != null) {
                attributes.addAll(crossAttribs);
            }
            view.setViewAttributes(attributes);
            m_ImageController.addVoxelCubeView(0, view, 15);
        } else if (id == 3) {
            try {
                clearImageInProgress = true;
                // Zeroing the current image id makes the next setImageVisible treat any image as
                // new and reload its state.
                m_CurrentImageId = 0;
                int cubeId = event.getCubeId();
                closeAllPanels();
                m_Controller.clearData(getUIKey(), cubeId);
                cephContainer_.resetData();
            } finally {
                clearImageInProgress = false;
            }
        } else if (id == 2) {
            try {
                openImageInProgress = true;
                int cubeId = event.getCubeId();
                // setImageVisible does nothing for any cube other than 0.
                setImageVisible(cubeId);
                cephContainer_.setHeadOrientationToImageController();
                // Local setting 506, with a default of 0, turns rotate-around-cross on only when
                // it is exactly 1.
                int rotateAroundCross = m_ImageController.getLocalSettingsValue(506, 0);
                m_Controller.rotateAroundCross(rotateAroundCross == 1);
                openDefaultPanels();
                m_RendererPanel.resetHeadOrientationPlanes(cephContainer_.getHorizontalHeadOrientationPlane(),
                        cephContainer_.getVerticalHeadOrientationPlane());
            } finally {
                openImageInProgress = false;
            }
        } else if (id == 6) {
            // Controller values are divided by 16 for the sliders, as in createControlPanel.
            int window = m_ImageController.getWindowValue() / 16;
            int level = m_ImageController.getLevelValue() / 16;
            setWindow(window);
            setLevel(level);
            setSharpen(m_ImageController.getSharpen());
            m_Controller.lookupTableChanged(getUIKey());
        } else if (id == 21) {
            // The head-orientation planes are refreshed only while the set-orientation button is
            // off.
            if (!m_SetOrientationButton.isSelected()) {
                m_RendererPanel.updateCephSlicePlanesTransform(cephContainer_.getRootSegment());
                m_RendererPanel.resetHeadOrientationPlanes(cephContainer_.getHorizontalHeadOrientationPlane(),
                        cephContainer_.getVerticalHeadOrientationPlane());
            }
        } else if (id == 5) {
            resetCursor();
        } else if (id == 7) {
            ImageController ic = (ImageController) event.getSource();
            // Thickness counts from 1 and combo indices from 0, so thickness 3 maps to index 2.
            // The combo is left alone when it already matches, or when the thickness maps to the
            // last, user-defined entry. Otherwise the action listener is detached around
            // setSelectedIndex, so the change does not fire m_ResamplingAction, and the thickness
            // is applied directly.
            int index = ic.getThickness() - 1;
            int comboIndex = m_ComboResample.getSelectedIndex();
            if (index == comboIndex || index == (m_ComboResample.getItemCount() - 1)) {
                // if the combo selection is the same or it is the last
                // (user defined) entry, then we leave it as is
            } else {
                m_ComboResample.removeActionListener(m_ResamplingAction);
                m_ComboResample.setSelectedIndex(index);
                m_ComboResample.addActionListener(m_ResamplingAction);
                m_Controller.setThicknessInVoxels(getUIKey(), index + 1);
            }
        }
    }

    /**
     * Passing null makes each component use its parent's cursor again.
     */
    private void resetCursor() {
        setCursor(null);
        m_PanelX.setCursor(null);
        m_PanelY.setCursor(null);
        m_PanelZ.setCursor(null);
    }

    /**
     * Base handling runs first and event.on() is called for every id; mode 46 additionally
     * restores all slice panels.
     */
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        super.actionModeChangePerformed(event);
        int id = event.getID();
        event.on();
        if (id == 46) {
            restorePanels();
        }
    }

    /** resize panels */
    public void setSizes() {
        Dimension dim = m_Img3DModule.getMaxSize();
        componentResized(dim);
    }

    /**
     * Stores the size, then lays out the slice panels again with the current toggle choices. If
     * the FiFo exists, it is capped at the new height and the object browser is reopened.
     */
    public void componentResized(Dimension size) {
        m_CenterPanelWidth = size.width;
        m_CenterPanelHeight = size.height;
        restorePanels(m_ShowSagittalButton.isSelected(), m_ShowCoronalButton.isSelected(),
                m_ShowAxialButton.isSelected());
        if (m_PanelFiFo != null) {
            m_PanelFiFo.setMaxSize(m_CenterPanelHeight);
            openObjectBrowserPanel(); // open at least the object browser
        }
    }

    /**
     * Opens the four groups in FIFO index order, object browser last.
     */
    public void openDefaultPanels() {
        m_PanelFiFo.open(FIFO_ADJUST);
        m_PanelFiFo.open(FIFO_CEPH);
        m_PanelFiFo.open(FIFO_RENDERING);
        m_PanelFiFo.open(FIFO_OBJECT_BROWSER);
    }

    /**
     * Returns a new empty list whatever the key.
     */
    protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
        ArrayList<Integer> panelIds = new ArrayList<Integer>();
        return panelIds;
    }

    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
    }

    /**
     * Returns the screen to defaults. Generation goes off, head orientation is pushed to the image
     * controller, renderer crop and rendering values are reset when a renderer exists, then
     * default levels, resampling combo index, thickness, distance and grid are applied for each
     * direction. Generation is re-enabled before the switch to the maximize-rendering layout and
     * the analysis reset, and fireModelChanges comes last so listeners see the final state.
     */
    public void resetView() {
        m_Controller.setGenerationState(getUIKey(), false);
        cephContainer_.setHeadOrientationToImageController();
        if (m_RendererPanel != null) {
            m_RendererPanel.resetCropRawImage();
            m_ImageController.setDefaultRendValues(0);
            updateRendSliderValues();
            updateRendValues();
            m_RendererPanel.updateViewOperations();
        }
        m_ImageController.setDefaultLevels();
        // Index 2 corresponds to thickness 3 under the thickness-minus-one mapping used in
        // imageChangePerformed.
        m_ComboResample.setSelectedIndex(2);
        m_Controller.setDefaultView(getUIKey());
        setDefaultThicknessValues("CEPHX");
        setDefaultThicknessValues("CEPHY");
        setDefaultThicknessValues("CEPHZ");
        setDefaultDistanceValues("CEPHX");
        setDefaultDistanceValues("CEPHY");
        setDefaultDistanceValues("CEPHZ");
        setDefaultGridSize("CEPHX");
        setDefaultGridSize("CEPHY");
        setDefaultGridSize("CEPHZ");
        m_Controller.setZoomMode(getUIKey(), true);
        m_Controller.showOverlay(getUIKey(), true);
        m_ButtonShowOLns.setSelected(true);
        m_ButtonZoom.setSelected(true);
        m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
        setMaximizeRenderingLayout();
        m_Controller.resetCephAnalysisModels();
        cephContainer_.updateCephPointRelatedObjects(null);
        m_RendererPanel.updateParentOf3DObjects(null, -1);
        m_Controller.fireModelChanges();
        return;
    }

    public CImage getCurrentImage() {
        return m_ImageController.getCImage();
    }

    protected void setImageVisible() {
        setImageVisible(0);
    }

    /**
     * Loads surgery data and per-image state for cube 0 only. Higher ids return at once, and the
     * finally block still clears the flag.
     */
    private void setImageVisible(int cubeId) {
        setImageInProgress = true;
        try {
            if (cubeId > 0) {
                return;
            }
            // Landmark analysis models are reset before the image check, so they are cleared even
            // when no image is loaded.
            m_Controller.resetCephAnalysisModels();

            if (m_ImageController.imageAvailable(cubeId)) {
                cephContainer_.loadSurgeryData(cubeId, m_Img3DModule.getPatient());
                // connect segment changes to slice panels and rendering
                cephContainer_.getRootSegment().addListenerPanel(m_RendererPanel.m_RayTracingPanel);
                cephContainer_.getRootSegment().addListenerObject(cephContainer_);
                addSlicePanelsToSegmentChangeListener(cephContainer_.getRootSegment());
                m_Controller.setGenerationState(getUIKey(), false);
                if (m_ImageController.imageAvailable()) {
                    if (m_RendererPanel != null) {
                        m_RendererPanel.updateImageParameters();
                    }
                    double pixelSize = m_ImageController.getPixelSizeMM();
                    int id = m_ImageController.getCImage().getImageID();
                    // The per-image reset runs only when the image id has changed, so reopening
                    // the same image keeps its layout and views.
                    if (m_CurrentImageId != id) {
                        m_CurrentImageId = id;

                        // Resampling values are recomputed with the flag true only when the pixel
                        // size differs from the last one seen. A non-positive pixel size skips
                        // resampling entirely.
                        if (pixelSize > 0.0) {
                            int index = m_ImageController.getThickness() - 1;
                            if(pixelSize != m_PixelSize){
                                m_PixelSize = pixelSize;
                                setResamplingValues(index, true);
                            }else{
                                setResamplingValues(index, false);
                            }
                        }
                        // Controller data is reset before setStoredValues applies the stored
                        // type-14 view or falls back to defaults.
                        m_Controller.resetData(getUIKey());
                        setStoredValues();
                        if (m_ImageController.getSoftTissueOverlay(0) != null && m_RendererPanel != null) {
                            m_RendererPanel.updateSoftTissueOverlay(m_ImageController.getSoftTissueOverlay(0), false);
                        }
                        updateViews();
                        openDefaultPanels();
                    }
                    // Generation is turned back on even when the image was unchanged, but only
                    // while this screen is selected.
                    m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
                }
            }
        } finally {
            setImageInProgress = false;
        }
    }

    public void setDefaultEditState() {
        m_Controller.setDefaultEditState(getUIKey());
    }

    /**
     * Rebuilds the annotation-to-view map and the user view list from the current image. Type-4
     * views named "number:key:..." with a ceph key are matched to an active annotation, first by a
     * nonzero view id and then by annotation number. Type-1 views with a ceph module key become
     * user views. The results go to the controller and to both object-browser groups.
     */
    public void updateViews() {
        CImage image = m_ImageController.getCImage();
        if (image == null) {
            return;
        }
        // we want the following code to track annotations in the Image, to
        // ensure their visibility and refresh-ability.
        // Making sure that if the annotation has changed, the unique view for
        // the view popup is correct.
        LinkedList<CAnnotation> cAnnotations = image.getActiveCAnnotations();
        Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();
        LinkedList<CView3d> views = image.getActive3DViews();
        Vector<CView3d> userViews = new Vector<CView3d>();
        CAnnotation numbered;
        int viewId = 0;
        for (CView3d view : views) {
            if (view.getViewType() == 4) {
                if (cAnnotations != null) {
                    viewId = view.getViewID();
                    String[] sp = view.getViewName().split(":");
                    // Type-4 names need at least three ':'-separated parts. The first part must
                    // parse as an integer, otherwise parseInt throws out of this method.
                    if(sp.length > 2){
                        String moduleKey = sp[1];
                        if (Constant3D.keyOfCeph(moduleKey)) {
                            if (cAnnotations != null) {
                                int annoNum = Integer.parseInt(sp[0]);
                                numbered = null;
                                // A view id of 0 skips the id-based match, and annotations whose
                                // own view id is 0 never match by id.
                                if (viewId != 0) {
                                    int viewIdAnno = 0;
                                    for (CAnnotation anno : cAnnotations) {
                                        viewIdAnno = anno.getAnnotation().getViewID();
                                        if (viewIdAnno != 0 && viewId == viewIdAnno) {
                                            numbered = anno;
                                            break;
                                        }
                                    }
                                }
                                if (numbered == null) {
                                    // Falls back to the first annotation with the same number
                                    // whose status is not 3. If its updated date differs from the
                                    // view's, the view is marked with status 3 and gets no
                                    // annotation.
                                    for (CAnnotation anno : cAnnotations) {
                                        if (anno.getAnnotationNumber() == annoNum && anno.getStatus() != 3) {
                                            // We found the right annotation;
                                            // break to process.
                                            if (anno.getAnnotation().getUpdatedDate() == view.getView3d()
                                                    .getUpdatedDate()) {
                                                numbered = anno;
                                            } else {
                                                view.setStatus(3);
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (numbered != null) {
                                    int num = numbered.getAnnotationNumber();
                                    boolean add = true;
                                    CView3d brokenView = null;
                                    // Each annotation number may map to only one view. When a
                                    // second view matches a number already in use, the earlier
                                    // entry is removed, both views get status 3 and the annotation
                                    // is marked deleted, so neither view keeps it.
                                    for (CView3d cv : annotations.keySet()) {
                                        CAnnotation cann = annotations.get(cv);
                                        if (cann.getAnnotationNumber() == num) {
                                            add = false;
                                            brokenView = cv;
                                            break;
                                        }
                                    }
                                    if (add) {
                                        annotations.put(view, numbered);
                                    }
                                    if (brokenView != null) {
                                        annotations.remove(brokenView);
                                        brokenView.setStatus(3);
                                        numbered.setDeleted();
                                        view.setStatus(3);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (view.getViewType() == 1) {
                String[] sp = view.getViewName().split(":");
                if(sp.length > 1){
                    String moduleKey = sp[1];
                    if (Constant3D.keyOfCeph(moduleKey)) {
                        userViews.add(view);
                    }
                }
            }
        }
        Hashtable<CView3d, CAnnotation> annos = annotations;
        m_Controller.setAnnotations(getUIKey(), annos);
        m_AnnotationObjBGrp.updateAnnotations(annotations);
        m_ViewObjBGrp.updateViews(userViews);
        image = null;
    }

    /**
     * Applies the first type-14 view among the image controller's views, with the sliders set but
     * generation left as it is. With no such view, or a null list, resetView restores the
     * defaults.
     */
    public void setStoredValues() {
        boolean useDefaults = true;
        LinkedList<CView3d> views = m_ImageController.getViews(true);
        if (views != null) {
            for (CView3d view : views) {
                if (view.getViewType() == 14) {
                    setView(0, view, false, true);
                    useDefaults = false;
                    break;
                }
            }
        }
        if (useDefaults) {
            resetView();
        }
    }

    public ActionController getController() {
        return m_Controller;
    }

    public void lookupTableChanged() {
        m_Controller.lookupTableChanged(getUIKey());
    }

    public int getHelpCode() {
        return 500;
    }

    public void onResetOrientation() {

    }

    /**
     * Registers only the renderer as a printable group before setting up the dialog; without a
     * renderer the dialog is set up with no group added.
     */
    protected void setPrintablePanels() {
        m_ViewSaveDlg.setActionController(m_Controller);
        if (m_RendererPanel != null) {
            IPrintablePanel[] panelR = {m_RendererPanel};
            m_ViewSaveDlg.addPanelGroup(panelR, 1, false, false, true, true);
        }
        m_ViewSaveDlg.setupDialog();
    }

    public SlicePanel getPanel(String key) {
        return null;
    }

    /**
     * dir is compared by identity with the three CubeOrientation constants; any other object, null
     * included, throws IllegalArgumentException. getSlice follows the same rule.
     */
    public SlicePanel getPanel(Object dir) {
        if (dir == CubeOrientation.DIR_X) {
            return (SlicePanel) m_PanelX.getPanel();
        } else if (dir == CubeOrientation.DIR_Y) {
            return (SlicePanel) m_PanelY.getPanel();
        } else if (dir == CubeOrientation.DIR_Z) {
            return (SlicePanel) m_PanelZ.getPanel();
        } else {
            throw new IllegalArgumentException();
        }
    }

    public int getSlice(Object dir) {
        if (dir == CubeOrientation.DIR_X) {
            return m_PanelX.getSlice();
        } else if (dir == CubeOrientation.DIR_Y) {
            return m_PanelY.getSlice();
        } else if (dir == CubeOrientation.DIR_Z) {
            return m_PanelZ.getSlice();
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void setViews(LinkedList<CView3d> views, JPopupMenu viewmenu, boolean deleteMenu) {

    }

    public Model2D getCurrentModel2D() {
        return null;
    }

    public void deleteCurrentModel2D() {

    }

    public void sliceChangePerformed(SliceChangeEvent event) {
    }

    public int getRendThreshold() {
        return this.m_RendThresholdSlider.getValue();
    }

    /**
     * The slider holds a percentage, so 75 returns 0.75.
     */
    public float getVolumeTransparency() {
        int transparency = this.m_VolumeTransparencySlider.getValue();
        return (float) (transparency / 100.0);
    }

    /**
     * Alt swaps the picked point pair only in cutting-plane selection or measure mode. Enter
     * advances to the next undefined landmark only while auto-select is off and the add-point
     * button is selected, which is the state setAddCephPointMode sets up.
     */
    public void keyPressed(int keyCode, boolean shiftDown, boolean isAltDown) {
        if (isAltDown
                && (m_RendererPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.CUTTING_PLANE_SELECTION_MODE || m_RendererPanel
                        .getGUIMode() == MouseListenerRendering.RenderingGUIMode.MEASURE)) {
            m_RendererPanel.changePickedPointPair(isAltDown);
        }
        if (keyCode == KeyEvent.VK_ENTER) {
            if (!m_Controller.getAutoSelectEnabled() && m_AddCephPointButton.isSelected()) {
                int currentConfiguration = m_Controller.getCurrentLandmarkConfiguration();
                cephObjectBrowsers_.trySelectNextUndefinedLandmark(currentConfiguration, true);
                cephObjectBrowsers_.updateCephPointObjectBrowser();
            }
        }
    }

    public void keyReleased(int keyCode) {
        // Releasing Alt in those same two modes resets the picked point pair.
        if (keyCode == KeyEvent.VK_ALT
                && (m_RendererPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.CUTTING_PLANE_SELECTION_MODE || m_RendererPanel
                        .getGUIMode() == MouseListenerRendering.RenderingGUIMode.MEASURE)) {
            m_RendererPanel.changePickedPointPair(false);
        }
    }

    @Override
    protected int getRenderingToolbarSubID() {
        return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_CEPH_RENDERER;
    }

    /**
     * The ceph screen adds no extra buttons to the rendering toolbar.
     */
    @Override
    protected List<AbstractButton> getAdditionalRendButtons() {
        return Collections.<AbstractButton> emptyList();
    }

    /**
     * setSelected on the toggle does not fire its action, so the overlay change is applied
     * directly afterwards.
     */
    public void onToggleOverlayButton(boolean value) {
        m_ButtonShowOLns.setSelected(value);
        onToggleOverlay(value);
    }

    /**
     * Key for all controller registrations and per-screen state; the direction panels use CEPHX,
     * CEPHY and CEPHZ instead.
     */
    public String getUIKey() {
        return "CEPHU";
    }

    /**
     * Event 40 moves to the next undefined landmark, but only when an image is loaded and this
     * screen is selected. The point browser and panel size are refreshed only while the add-point
     * button is on. Event 50 refreshes the plane browsers regardless of selection.
     */
    public void modelChangePerformed(ModelChangeEvent event) {
        if (event.getID() == 40) {
            if (!m_ImageController.imageAvailable() || !m_Selected) {
                return;
            }
            int currentConfiguration = m_Controller.getCurrentLandmarkConfiguration();
            cephObjectBrowsers_.trySelectNextUndefinedLandmark(currentConfiguration, m_Controller.getAutoSelectEnabled());
            if (m_AddCephPointButton.isSelected()) {
                cephObjectBrowsers_.updateCephPointObjectBrowser();
                updateCephPanelSize();
            }
        }
        if (event.getID() == 50) {
            cephObjectBrowsers_.updateCephPlaneObjectBrowsers();
        }
    }

    @Override
    public void hideSubmodule() {

    }

    @Override
    public void showSubmodule() {

    }

    /**
     * Each scroll panel registers its own slice panel with the segment.
     */
    public void addSlicePanelsToSegmentChangeListener(CBoneSegment segment) {
        m_PanelX.addPanelToSegmentChangeListener(segment);
        m_PanelY.addPanelToSegmentChangeListener(segment);
        m_PanelZ.addPanelToSegmentChangeListener(segment);
    }

    /**
     * Entering add-point mode turns auto-select off, shows the ceph points, switches to the 2x2
     * layout, clears the landmark selection and preselects the first undefined landmark. Leaving
     * it hides the measurement panel, returns to the maximize-rendering layout and clears the
     * landmark-based view.
     */
    @Override
    public void setAddCephPointMode(AbstractButton b) {
        m_Controller.setCephPointMeasureMode(getUIKey(), b.isSelected());
        m_Controller.setUserDefinedLandmarkAddingEnabled(cephContainer_.getSelectedAnalysis() == "Orthognathic Surgery");
        m_Controller.setAutoSelectEnabled(!(b.isSelected()));
        if (b.isSelected()) {
            setVisibilityOfCephPoints(true);
            set2x2Layout();
            m_Controller.deselectAllLandmarks(m_Controller.getCurrentLandmarkConfiguration());
            cephObjectBrowsers_.trySelectNextUndefinedLandmark(m_Controller.getCurrentLandmarkConfiguration(), true);
            cephObjectBrowsers_.updateCephPointObjectBrowser();
            updateCephPanelSize();
            m_CephMeasPanel.setVisible(true);
        } else {
            m_CephMeasPanel.setVisible(false);
            setMaximizeRenderingLayout();
            setViewAccordingToLandmark(null);
        }
    }

    @Override
    public void setVisibilityOfCephPoints(boolean value) {
        m_Controller.setShowCephPoints(value, true);
        m_ShowCephPointsButton.setSelected(value);
    }

    /**
     * Saves the current nerve, proface and surface-overlay visibility, then hides them all and
     * refreshes Java 3D. Call it once before resetObjectVisibility: a second call in a row would
     * overwrite the saved state with the already hidden values.
     */
    public void setObjectVisibility() {
        m_NervesVisible = m_Controller.isShowingNerves();
        m_profacesVisible = m_Controller.isShowingProfaces();
        m_surfaceModelsVisible.clear();
        HashMap<Integer, SurfaceOverlayModel> surfaceOverlays = m_ImageController.getSurfaceOverlays();
        m_Controller.showProfaces(false);
        m_Controller.showNerves(false);
        for (Integer integer : surfaceOverlays.keySet()) {
            int id = integer;
            m_surfaceModelsVisible.put(id, surfaceOverlays.get(id).isVisible());
            m_Controller.getImplantPlanModel().setSurfaceOverlayVisibilityForAllSurfaceTypes(id, false);
        }
        m_RendererPanel.updateJava3D();
    }

    /**
     * Restores what setObjectVisibility saved and then clears the map. A second call therefore
     * restores no surfaces, but reapplies the last saved nerve and proface flags.
     */
    public void resetObjectVisibility() {
        m_Controller.showProfaces(m_profacesVisible);
        m_Controller.showNerves(m_NervesVisible);
        for (Integer integer : m_surfaceModelsVisible.keySet()) {
            int id = integer;
            boolean visible = m_surfaceModelsVisible.get(id).booleanValue();
            m_Controller.getImplantPlanModel().setSurfaceOverlayVisibilityForAllSurfaceTypes(id, visible);
        }
        m_surfaceModelsVisible.clear();
        m_Controller.getSurfaceController().updateSurfaceModels();
    }
}
