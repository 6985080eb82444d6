/*
 * Builds the surgery screen for 3D imaging: three slice ScrollPanels keyed "SX", "SY" and "SZ",
 * laid out by a SurgeryCenterPanel, plus a vertical control panel of collapsible groups. Each
 * group is registered with a shared PanelFiFo under one of the FIFO_* indices, and its label
 * toggles it through that FIFO. The constructor fixes the order: containers and object browsers
 * first, then the PanelFiFo, then create_GUI, and only then the surface panel. A global key
 * dispatcher maps Ctrl+S, Ctrl+R, Ctrl+X and Ctrl+Q to save, tree refresh, clearing the tree
 * selection and removing annotations.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import javax.media.j3d.BranchGroup;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxProgressMonitor;
import belsatec.uikit.UITools;

import torrotor.ceph.CephObjectBrowsers;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import cyrerex.WindowGlue;
import cyrerex.borders.RoundedBorder;

import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

/**
 * Creates the surgery mode for 3D imaging.
 */
public class SurgeryUI extends AbstractUI implements ModuleChangeListener,
		SliceChangeListener, ActionModeChangeListener, ModelChangeListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Slice panels and their center container are built in create_GUI; m_SurfacePanel stays null
	 * until the constructor has finished create_GUI.
	 */
	private SurgeryCenterPanel m_SurgeryCenterPanel;
	private ScrollPanel m_PanelX;
	private ScrollPanel m_PanelY;
	private ScrollPanel m_PanelZ;
	private SurgerySurfacePanel m_SurfacePanel = null;

	/**
	 * Keys into m_PanelFiFo; each label handler opens and closes its own group by its index, so
	 * the values must stay distinct.
	 */
	private static final int FIFO_ADJUST = 0;
	private static final int FIFO_TOOLS = 1;
	private static final int FIFO_RENDERING = 2;
	private static final int FIFO_CEPH = 3;
	private static final int FIFO_SURGERY = 4;
	private static final int FIFO_POST_PLANNING = 5;
	private static final int FIFO_OBJECT_BROWSER = 6;

	private int currentView_ = RendererPanelRT.SHOW_VOXEL_SEGMENTS;
	private JPanel m_ToolsPanel, m_ToolsLabelPanel;
	private JPanel m_SurgeryToolsPanel, m_SurgeryToolsLabelPanel;
	private JPanel m_PostPlanningPanel, m_PostPlanningLabelPanel;
	private SurgeryMoveModePanel m_SpinnerPanel;
	private TrimmingToolPanel m_TrimmingToolPanel;
	private AutoCutPanel m_AutoCutPanel;

	private JButton m_ProModelOrderButton;
	private JToggleButton m_ExportToPromodelButton;
	private JButton m_ImportFromProModelButton;
	private JButton m_GenerateReportButton;

	private JToggleButton m_FittingDialogButton;

	private JToggleButton m_AutocutButton;

	private JToggleButton m_AddScrewButton;

	private JToggleButton m_ButtonTrim;
	JToggleButton m_MoveModeButton;

	JToggleButton m_SplintDialogButton;

	private JToggleButton m_ButtonResetMeasurements;

	private JToggleButton m_ShowRotationAxisButton;

	private JToggleButton m_ShowGridButton;
	private JToggleButton m_ShowSegmentTreeButton;
	private JToggleButton m_ShowDentalModels;

	private JToggleButton m_ShowSagittalButton;
	private JToggleButton m_ShowCoronalButton;
	private JToggleButton m_ShowAxialButton;
	private JToggleButton m_ShowSurfaceSegmentsInSliceViewsButton;
	private AbstractButton m_SoftResetButton;

	/**
	 * Default on the 0..255 slider scale; the label below converts it with integer division, 123 *
	 * 100 / 255 = 12300 / 255 = 48, so it starts at "48%".
	 */
	private static int m_OverlayTransparencyDefault = 123;
	protected final JSlider m_OverlayTransparencySlider = new JSlider(
			JSlider.HORIZONTAL, 0, 255, m_OverlayTransparencyDefault);

	protected final JLabel m_OverlayTransparencyLabel = new JLabel(Integer
			.toString(m_OverlayTransparencyDefault * 100 / 255)
			+ "%");

	protected ChangeListener m_OverlayTransparencySliderChangeListener;

	int m_CenterPanelWidth = 0;
	int m_CenterPanelHeight = 0;

	// SurgerySurfaces
	private CBoneSegment m_RootSegment;
	HashMap<Integer, SurfaceOverlayModel> m_SurfaceOverlayModels = new HashMap<Integer, SurfaceOverlayModel>();
	ArrayList<Integer> m_AddedSurfaces = new ArrayList<Integer>();

	private SurgeryContainer surgeryContainer_;
	private IRxApplication m_App;
	private RotationAxis mandibleRotationAxis_;
	private boolean showNervesInRendering_ = false;
	private SurgeryObjectBrowsers surgeryObjectBrowsers_;
	private boolean splintDialogEnabled_ = false;
	private SegmentTreeDialog segmentTreeDialog_ = null;
	private SegmentTreePanel segmentTreePanel_ = null;
	boolean setImageInProgress = false;
	boolean openImageInProgress = false;
	boolean clearImageInProgress = false;
	public SegmentTree m_SegmentTree;
	private WindowGlue m_windowGlue;
	private JButton m_SoftTissueSimulationButton;
	RxProgressMonitor m_initializationProgressMonitor;
	private boolean m_freezeSegmentTree = false;

	/**
	 * m_Controller is used here without being assigned, so it must already be set by the
	 * superclass constructor, which also receives the surgery orientations from imageController.
	 */
	public SurgeryUI(Frame owner, boolean enableRenderer,
			RendererPanelRT rendererPanel, Img3DModule module,
			ImageController imageController, ActionController actionController,
			IImagingProxy imagingProxy, IRxApplication app,
			RxProgressMonitor initializationProgressMonitor) {
		super(owner, imageController.getSurgeryOrientations(), enableRenderer,
				rendererPanel, module, imageController, actionController);

		m_App = app;
		this.m_initializationProgressMonitor = initializationProgressMonitor;
		surgeryContainer_ = m_Controller.getSurgeryContainer();

		// cephContainer_ is assigned before the CephObjectBrowsers and RotationAxis that both take
		// it, so these lines must stay in this order.
		cephContainer_ = actionController.getCephContainer();
		cephObjectBrowsers_ = new CephObjectBrowsers(this, getUIKey(),
				cephContainer_, m_Controller);

		m_Img3DModule.getRayTracingPanel().setSurgeryUI(this);
		m_Controller.addAnatomicLandmarkCollectionChangeListener(this);
		// Must exist before create_GUI, because createControlPanel registers every group with it
		// and the label handlers call open/close on it.
		m_PanelFiFo = new PanelFiFo(true);
		mandibleRotationAxis_ = new RotationAxis(cephContainer_);
		surgeryObjectBrowsers_ = new SurgeryObjectBrowsers(this,
				surgeryContainer_, m_Img3DModule, m_Controller);
		// create_GUI runs while m_SurfacePanel is still null, so nothing reached from GUI
		// construction may use it; getTrimmingToolBranchGroup would throw before the next line
		// runs.
		create_GUI();
		m_SurfacePanel = new SurgerySurfacePanel(this, m_Controller);
		// The canvas is initialised before getCanvas() is used below to register this UI as a mode
		// listener.
		m_SurfacePanel.initCanvas();
		m_Controller.addModelChangeListener(m_SurfacePanel);
		m_SurfacePanel.getCanvas().addModeChangeListener(this);
		updateLocalSettingsState();
		// The view starts unselected after local settings are applied.
		m_Selected = false;
	}

	@Override
	public Img3DModule getModule() {
		return m_Img3DModule;
	}

	@Override
	public String getUIKey() {
		// Key under which this UI registers its slice, mode and annotation listeners and its
		// control panel with the module.
		return "SU";
	}

	public RotationAxis getMandibleRotationAxis() {
		return mandibleRotationAxis_;
	}

	public boolean isMandibleRotationAxisEnabled() {
		return mandibleRotationAxis_.isEnabled();
	}

	/**
	 * Delegates to the surface panel, so it only works once the constructor has completed.
	 */
	public BranchGroup getTrimmingToolBranchGroup() {
		return m_SurfacePanel.getTrimmingToolBranchGroup();
	}

	/**
	 * Only messageType 1 shows a dialog; any other value returns silently after the two landmark
	 * lookups.
	 */
	public void launchMessageDialog(int messageType) {
		// Both lookups are dereferenced below, so they must return non-null landmarks even when
		// the axis is not defined.
		AnatomicLandmark condylion_left = m_Controller
				.getLandmarkOfType(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT);
		AnatomicLandmark condylion_right = m_Controller
				.getLandmarkOfType(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT);

		if (messageType == 1) {
			// With both axis landmarks defined, the user is told to activate the saved position;
			// if either one is undefined, the axis-missing message is shown instead.
			if (!condylion_left.isUndefined() && !condylion_right
					.isUndefined()) {
				String message = "The saved position must be selected active before adjusting the slider.";
				JOptionPane.showMessageDialog(getWindowGlueOwner(), message,
						ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(getWindowGlueOwner(),
						ResImg3D.MSG_SURGERY_MANDIBLE_AXIS_MISSING,
						ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
			}

		}
	}

	public SurgeryObjectBrowsers getSurgeryObjectBrowsers() {
		return surgeryObjectBrowsers_;
	}

	public void addAnnotationListener(AnnotationChangeListener listener) {
		m_Controller.addAnnotationChangeListener(getUIKey(), listener);
	}

	private void create_GUI() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBackground(Color.BLACK);

		// Restore and maximize actions handed to the renderer's maximize button.
		m_ActionRestore = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				restorePanels();
			}
		};
		m_ActionMaxR = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				maximizeR();
			}
		};

		// This UI listens for slice and mode changes under its key whether or not 3D rendering is
		// enabled.
		m_Controller.addSliceChangeListener(getUIKey(), this);
		m_Controller.addModeChangeListener(getUIKey(), this);

		if (m_RendereringEnabled) {
			// Check if the JVM has Java3d installed, otherwise we'll get
			// errors
			// and registering the Listener will not work
			try {
				// Probes for the Java3D canvas class; if it is absent, the throw skips all
				// renderer registrations below. Throwable is caught so that class-loading errors
				// are logged, not propagated. If a later registration throws, the earlier ones
				// remain in place.
				Class.forName("javax.media.j3d.Canvas3D");
				m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
				m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addAnnotationChangeListener(getUIKey(),
						m_RendererPanel);
				m_ImageController.addImageChangeListener(m_RendererPanel);
				m_Controller
						.addAnatomicLandmarkCollectionChangeListener(m_RendererPanel);

			} catch (Throwable t) {
				RxLogWriter.LOG.catching(t);
				RxLogWriter.LOG.debug("Java3D Init Error");
			}
		}

		// Each slice panel gets its own key and has its image caches reset right after
		// construction.
		m_PanelX = new ScrollPanel(this, m_ImageController, m_Controller, "SX");
		m_PanelX.setBackground(Color.BLACK);
		m_PanelX.resetImageCaches();

		m_PanelY = new ScrollPanel(this, m_ImageController, m_Controller, "SY");
		m_PanelY.setBackground(Color.BLACK);
		m_PanelY.resetImageCaches();

		m_PanelZ = new ScrollPanel(this, m_ImageController, m_Controller, "SZ");
		m_PanelZ.setBackground(Color.BLACK);
		m_PanelZ.resetImageCaches();

		// The center panel arranges the three slice panels; it is the only child added to this
		// component, while the control panel is handed to the module instead.
		m_SurgeryCenterPanel = new SurgeryCenterPanel(this, m_PanelX, m_PanelY,
				m_PanelZ);
		m_SurgeryCenterPanel.setVisible(true);
		createControlPanel();

		// The dispatcher sees every key event in the application, so each shortcut also requires
		// KEY_PRESSED with Ctrl held, no modal dialog showing, and this view on screen. Returning
		// true consumes the event; false lets normal dispatch continue. For example, Ctrl+S
		// pressed while another view is visible falls through all four checks and returns false.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventDispatcher(new KeyEventDispatcher() {
					@Override
					public boolean dispatchKeyEvent(KeyEvent ke) {
						if (ke.getKeyCode() == KeyEvent.VK_S
								&& ke.isControlDown()
								&& ke.getID() == KeyEvent.KEY_PRESSED
								&& !UITools.isModalDialogShowing()
								&& SurgeryUI.this.isShowing()) {
							RxLogWriter.LOG
									.debug("SAVE clicked in surgeryUI");
							prepareSave();
							return true;
						}
						if (ke.getKeyCode() == KeyEvent.VK_R
								&& ke.isControlDown()
								&& ke.getID() == KeyEvent.KEY_PRESSED
								&& !UITools.isModalDialogShowing()
								&& SurgeryUI.this.isShowing()) {
							RxLogWriter.LOG
									.debug("REFRESH clicked in surgeryUI");
							refreshTreeNow();
							return true;
						}
						if (ke.getKeyCode() == KeyEvent.VK_X
								&& ke.isControlDown()
								&& ke.getID() == KeyEvent.KEY_PRESSED
								&& !UITools.isModalDialogShowing()
								&& SurgeryUI.this.isShowing()) {
							RxLogWriter.LOG
									.debug("CLEAR TREE SELECTIONS clicked in surgeryUI");
							clearTreeSelection();
							return true;
						}
						if (ke.getKeyCode() == KeyEvent.VK_Q
								&& ke.isControlDown()
								&& ke.getID() == KeyEvent.KEY_PRESSED
								&& !UITools.isModalDialogShowing()
								&& SurgeryUI.this.isShowing()) {
							RxLogWriter.LOG
									.debug("REMOVE / DELETE ANNOTATIONS clicked in surgeryUI");
							removeAnnotations();
							return true;
						}
						return false;
					}
				});

		// The background is set again after the center panel is added.
		add(m_SurgeryCenterPanel);
		setBackground(Color.BLACK);
	}

	/**
	 * The m_ControlPanel hosts individual control field panels
	 * buttons on the same level in this panel all trigger the opening / closing
	 * of one control field panel
	 * 
	 * The m_X... panels are the actual control field panels, who share the name
	 * of the button to open / close it
	 */
	private void createControlPanel() {
		// Vertical stack of label/group pairs, each followed by a 2-pixel strut.
		m_ControlPanel = PanelFactory
				.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ControlPanel.setBackground(LAFConstants.grey7);
		// The empty outer border adds 3 and 2 pixel side margins outside the rounded inner border.
		final Border inner = new RoundedBorder(10, 1.5f,
				LAFConstants.TOOLBAR_BORDER_DARK);
		final Border outer = BorderFactory.createEmptyBorder(0, 3, 0, 2);
		m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer,
				inner));
		// Registered with the module under this UI's key and as the main surgery toolbar.
		m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);
		RomexisToolBar.registerMainToolBar(m_ControlPanel,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY, "3D Surgery");
		int fifoIndex = 0;

		/**
		 * ADJUST PANEL
		 */
		m_AdjustPanel = createAdjustPanel();
		// The field is replaced by its strut wrapper, so the FIFO, the visibility checks and the
		// handler all act on the wrapper, not on the inner panel.
		m_AdjustPanel = UITools.wrapInStrutPanel(m_AdjustPanel);
		m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true);
		// Clicking a visible group always closes it; a hidden group opens only when an image is
		// available. For example, a click with no image loaded leaves the group closed.
		// openObjectBrowserPanel is called after every click either way.
		m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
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
		m_PanelFiFo.addElement(FIFO_ADJUST, m_AdjustPanel, m_AdjustLabelPanel,
				10, false);
		// Adjust and 3D rendering start collapsed; tools, ceph, surgery and post-planning start
		// expanded.
		m_AdjustPanel.setVisible(false);
		m_ControlPanel.add(m_AdjustLabelPanel);
		m_ControlPanel.add(m_AdjustPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		/**
		 * END ADJUST PANEL
		 */

		/**
		 * TOOLS PANEL
		 */
		m_ToolsPanel = createToolsPanel();
		m_ToolsLabelPanel = getExpandLabelPanel(ResImg.L_TOOLS, true);
		m_ToolsLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (m_ToolsPanel.isVisible()) {
					m_PanelFiFo.close(FIFO_TOOLS);
				} else {
					if (m_ImageController.imageAvailable()) {
						m_PanelFiFo.open(FIFO_TOOLS);
					}
				}
				openObjectBrowserPanel();
			}
		});
		m_PanelFiFo.addElement(FIFO_TOOLS, m_ToolsPanel, m_ToolsLabelPanel, 10,
				false);
		m_ToolsPanel.setVisible(true);
		m_ControlPanel.add(m_ToolsLabelPanel);
		m_ControlPanel.add(m_ToolsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		/**
		 * END TOOLS PANEL
		 */

		/**
		 * 3D RENDERING PANEL
		 */
		if (m_RendererPanel != null) {
			m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING,
					true);
			// As with adjust, the strut wrapper replaces the field that the handler and FIFO use.
			m_RendPanel = createRendCntlPanel();
			m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);
			m_RendLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if (m_RendPanel.isVisible()) {
						m_PanelFiFo.close(FIFO_RENDERING);
					} else {
						if (m_ImageController.imageAvailable()) {
							m_PanelFiFo.open(FIFO_RENDERING);
						}
					}
					openObjectBrowserPanel();
				}
			});
			m_PanelFiFo.addElement(FIFO_RENDERING, m_RendPanel,
					m_RendLabelPanel, 10, false);
			m_RendPanel.setVisible(false);
			m_ControlPanel.add(m_RendLabelPanel);
			m_ControlPanel.add(m_RendPanel);
			m_ControlPanel.add(Box.createVerticalStrut(2));
		}
		/**
		 * END 3D RENDERING PANEL
		 */

		/**
		 * CEPH PANEL
		 */
		m_CephalometricToolsPanel = createCephalometricToolsPanel();
		m_CephalometricToolsLabelPanel = getExpandLabelPanel(
				ResImg3D.L_CEPHALOMETRIC_TOOLS, true);
		m_CephalometricToolsLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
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
		m_PanelFiFo.addElement(FIFO_CEPH, m_CephalometricToolsPanel,
				m_CephalometricToolsLabelPanel, 10, false);
		m_CephalometricToolsPanel.setVisible(true);
		m_ControlPanel.add(m_CephalometricToolsLabelPanel);
		m_ControlPanel.add(m_CephalometricToolsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		/**
		 * END CEPH PANEL
		 */

		/**
		 * SURGERY TOOLS
		 */
		m_SurgeryToolsPanel = createSurgicalToolsPanel();
		m_SurgeryToolsLabelPanel = getExpandLabelPanel(
				ResImg3D.L_SURGERY_SURGICAL_TOOLS, true);
		m_SurgeryToolsLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (m_SurgeryToolsPanel.isVisible()) {
					m_PanelFiFo.close(FIFO_SURGERY);
				} else {
					if (m_ImageController.imageAvailable()) {
						m_PanelFiFo.open(FIFO_SURGERY);
					}
				}
				openObjectBrowserPanel();
			}
		});
		m_PanelFiFo.addElement(FIFO_SURGERY, m_SurgeryToolsPanel,
				m_SurgeryToolsLabelPanel, 10, false);
		m_SurgeryToolsPanel.setVisible(true);
		m_ControlPanel.add(m_SurgeryToolsLabelPanel);
		m_ControlPanel.add(m_SurgeryToolsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		/**
		 * END SURGERY TOOLS
		 */

		/**
		 * POST PLANNING
		 */
		m_PostPlanningPanel = createPostPlanningPanel();
		// Wrapped the same way as adjust; the wrapper is what is toggled.
		m_PostPlanningPanel = UITools.wrapInStrutPanel(m_PostPlanningPanel);
		m_PostPlanningLabelPanel = getExpandLabelPanel(
				ResImg3D.L_SURGERY_POST_PLANNING, true);
		m_PostPlanningLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (m_PostPlanningPanel.isVisible()) {
					m_PanelFiFo.close(FIFO_POST_PLANNING);
				} else {
					if (m_ImageController.imageAvailable()) {
						m_PanelFiFo.open(FIFO_POST_PLANNING);
					}
				}
				openObjectBrowserPanel();
			}
		});
		m_PanelFiFo.addElement(FIFO_POST_PLANNING, m_PostPlanningPanel,
				m_PostPlanningLabelPanel, 10, false);
		m_PostPlanningPanel.setVisible(true);
		m_ControlPanel.add(m_PostPlanningLabelPanel);
		m_ControlPanel.add(m_PostPlanningPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		/**
		 * END POST PLANNING
		 */

		/**
		 * OBJECT BROWSER
		 */
		addObjectBrowserGroup(FIFO_OBJECT_BROWSER);
		/**
		 * END OBJECT BROWSER
		 */
	}

	/**
	 * Creates the tools panel of the control panel
	 * 
	 */
	private JPanel createToolsPanel() {
		// Created here during create_GUI, so m_TrimmingToolPanel is set before the constructor
		// finishes.
		m_TrimmingToolPanel = new TrimmingToolPanel(m_Controller);

		final JPanel toolsPanel = PanelFactory
				.createEmptyPanel(BoxLayout.Y_AXIS);
		toolsPanel.setOpaque(false);
		toolsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		toolsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		JPanel buttonPanel = createToolsButtonPanel();
		// buttonPanel now refers to the strut wrapper, so the alignment set below applies to the
		// component actually added.
		buttonPanel = UITools.wrapInStrutPanel(buttonPanel);

		// Hidden initially, so an expanded tools group shows only the buttons.
		m_TrimmingToolPanel.setVisible(false);

		toolsPanel.add(buttonPanel);
		toolsPanel.add(m_TrimmingToolPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		return toolsPanel;
	}
}
