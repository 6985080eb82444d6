/*
 * Builds the surgery screen for 3D imaging: three slice ScrollPanels keyed "SX", "SY" and "SZ",
 * laid out by a SurgeryCenterPanel, plus a vertical control panel of collapsible groups. Each
 * group is registered with a shared PanelFiFo under one of the FIFO_* indices, and its label
 * toggles it through that FIFO. The constructor fixes the order: containers and object browsers
 * first, then the PanelFiFo, then create_GUI, and only then the surface panel. A global key
 * dispatcher maps Ctrl+S, Ctrl+R, Ctrl+X and Ctrl+Q to save, tree refresh, clearing the tree
 * selection and removing annotations.
 */
/*
 * Builds the Swing controls of the surgery view: a measuring and trimming toolbar, an adjust panel
 * with window, level, sharpen and overlay transparency sliders, an adjust toolbar with zoom,
 * annotation, histogram and slice visibility toggles, and a surgical tools panel. Button actions
 * forward the user's choice to the surface panel, the center panel, the controllers and the
 * surgery container. Slider listeners push each new value into the image controller or container
 * and then call lookupTableChanged so the views redraw. The actions read m_SurfacePanel,
 * m_SurgeryCenterPanel and surgeryContainer_ only when they fire, so these must be assigned before
 * the user clicks or drags.
 */
/*
 * Builds the surgery-planning controls of the 3D imaging view and handles them: a toolbar with
 * three toggle actions (automatic osteotomy templates, target occlusion import, bone segment move
 * mode), a post-planning toolbar, an overlay transparency slider, and a floating dialog that holds
 * the bone segment tree. The button actions work on the controller, renderer panel and surgery
 * container. They also set the selected state of related toggle buttons so that each button
 * matches what the renderer shows. initSegmentTreeDialog must create the tree dialog before
 * openSegmentTreeDialog is called. Tree selection changes reach the move panel through
 * selectedSegmentsChanged. Saving, annotation removal and visibility resets all walk the segment
 * hierarchy that starts at m_RootSegment.
 */
/*
 * Builds the surgery toolbar buttons and opens the dialogs behind them: splint design, skull STL
 * export, import into the surgery plan, soft tissue simulation and target-occlusion fitting.
 * createPostWorkButtons gives each button an anonymous action that works on the shared
 * surgeryContainer_, m_Controller and m_SurfacePanel state. A button joins the returned list only
 * when its license or property check allows it. The splint and fitting launchers first gather the
 * upper and lower jaw dental models and stop with a message when a side is missing. They then open
 * dialogs placed by getXCornerForDialog and getYCornerForDialog. generateOperationState extracts
 * an operation step and refreshes the object browser so the new step is listed.
 */
/*
 * Builds and runs the surgery module's screen: a center panel that holds a 3D renderer and three
 * slice panels keyed "SX", "SY" and "SZ", plus object browser groups and toggle buttons. Module
 * change events drive its lifecycle. On entry it sets up the glued surface window, the segment
 * tree, the slice-panel selection models and the rendering values, then recenters the 3D view on
 * the segment models. On exit it hides the dialogs and the glued window and detaches the renderer.
 * setView and getViewAttributes restore and save slice distances, slice positions and sharpening
 * through the shared controller. Generation is switched off while either path changes state.
 */
/*
 * Drives a Swing surgery-planning view over a 3D image: it reacts to image, action-mode and resize
 * events, loads the bone segment hierarchy for the current cube and switches renderer overlays on
 * or off as the module is entered, left or its tool state reset. Image events are dispatched by
 * id: opening a cube runs setImageVisible, which loads the root segment from surgeryContainer_,
 * attaches listeners, builds the segment tree and restores a stored or default view, while
 * clearing resets the containers and nulls m_RootSegment. The three InProgress flags are true only
 * while set, open or clear work runs and are cleared in finally blocks. Several handlers use
 * m_RootSegment and the panel fields without null checks, so they expect a root segment to have
 * been loaded first.
 */
/*
 * Provides the surgery-mode 3D imaging screen. It owns three scrolling slice panels, a surface
 * renderer and a ray-tracing volume renderer, and switches between voxel, surface-segment and
 * dental-model views while keeping the two renderer cameras in step. Landmark selection drives the
 * active view, the slice-panel visibility and the camera orientation through the ceph container.
 * Model-change events refresh the landmark browsers and whichever tool panel is toggled on. A
 * toolbar built here controls the segment tree, the rotation axis, the grid, the slice planes and
 * the dental models.
 */
/*
 * Builds and drives the control panel of the 3D surgery view. It has a render-threshold slider and
 * a volume-transparency slider, checkboxes for segment-surface drawing and down-sampling, keyboard
 * handling for point picking and landmark stepping, switching in and out of the cephalometric
 * landmark-adding mode, and export of a rendered snapshot to the 2D viewer on a worker thread.
 * currentView_ is shared state that decides what the threshold slider does: in surface view it
 * rebuilds segment surfaces, and in voxel view it pushes the threshold to the controller and
 * renderer. The threshold listener is kept in a field so that programmatic slider updates can
 * detach it and avoid that work. Surface flags live in surgeryContainer_; the checkboxes read them
 * and either write them back or forward changes to the controller.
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
import java.awt.Dimension;
import java.util.LinkedList;
import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.ButtonFactory;
import torrotor.jawtracking.RxCanvas3D;
import sellemex.types_3d.Constant3D;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Iterator;
import sellemex.types.CAnnotation;
import java.awt.Font;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.ProgressMonitor;
import cyrerex.RomexisLookAndFeel;
import ralradex.types.RxProperties;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.Bounds;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import torrotor.event.ModuleChangeEvent;
import sellemex.types.CView3d;
import sellemex.melmetra.View3d;
import sellemex.melmetra.ViewAttrib;
import java.awt.image.BufferedImage;
import javax.vecmath.Matrix4d;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ImageChangeEvent;
import torrotor.ui.IPrintablePanel;
import sellemex.types.CRxMatrix4d;
import javax.swing.JPopupMenu;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeEvent;
import torrotor.event.SliceChangeEvent;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SlicePanel;
import sellemex.types_3d.Model2D;
import java.util.Collections;
import java.util.List;
import torrotor.renderer.MouseListenerRendering;
import sellemex.types.CDecodedImage;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;

/**
 * The UI for surgery.
 * 
 */
/**
 * Creates the surgery mode for 3D imaging.
 */
public class SurgeryUI extends AbstractUI implements ModuleChangeListener,
		SliceChangeListener, ActionModeChangeListener, ModelChangeListener {
	private static final long serialVersionUID = 1L;

    /**
     * Canvas panel and panoramic views (MPR)
     */
	// UI components
	/**
	 * Slice panels and their center container are built in create_GUI; m_SurfacePanel stays null
	 * until the constructor has finished create_GUI.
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
	/**
	 * Starts null; the clear branch of imageChangePerformed checks it before resetImage, but the
	 * other uses do not.
	 */
	/**
	 * The screw-adding action calls this panel without a null check, so it must be assigned before
	 * that button is used.
	 */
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

    /**
     * Tracks the active rendering mode and starts in voxel mode; setCorrectRenderingPanel compares
     * against it and skips work when the requested mode is already active.
     */
  /**
   * Chooses which branch the threshold listener takes and whether showSubmodule shows the glued
   * window. Starting at voxel segments keeps that window hidden until the view changes.
   */
    /**
     * View mode passed to the center panel when panels are restored; it is reset to
     * SHOW_VOXEL_SEGMENTS every time the module is entered.
     */
    private int currentView_ = RendererPanelRT.SHOW_VOXEL_SEGMENTS;
	private JPanel m_ToolsPanel, m_ToolsLabelPanel;
	private JPanel m_SurgeryToolsPanel, m_SurgeryToolsLabelPanel;
	private JPanel m_PostPlanningPanel, m_PostPlanningLabelPanel;


    // toolbar buttons
    private SurgeryMoveModePanel m_SpinnerPanel;                 // layover panel with slider controls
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
    /**
     * Package-visible, not private, so other classes in this package can read or toggle the
     * move-mode button.
     */
    JToggleButton                 m_MoveModeButton;

	/**
	 * Package-private, unlike its sibling buttons; it stays null when the license branch in
	 * createPostWorkButtons is skipped, so readers must allow for null.
	 */
	JToggleButton m_SplintDialogButton;

	private JToggleButton m_ButtonResetMeasurements;

	private JToggleButton m_ShowRotationAxisButton;

	private JToggleButton m_ShowGridButton;

    // tree button
    private JToggleButton         m_ShowSegmentTreeButton;

    // dental model button
    private JToggleButton         m_ShowDentalModels;

	private JToggleButton m_ShowSagittalButton;
	private JToggleButton m_ShowCoronalButton;
	private JToggleButton m_ShowAxialButton;
	private JToggleButton m_ShowSurfaceSegmentsInSliceViewsButton;
	private AbstractButton m_SoftResetButton;

  /**
   * Default overlay value on the slider's 0 to 255 scale; the label turns it into a percent with
   * integer division, so 123 * 100 / 255 = 12300 / 255 gives 48 and the label starts as "48%".
   */
	/**
	 * Default on the 0..255 slider scale; the label below converts it with integer division, 123 *
	 * 100 / 255 = 12300 / 255 = 48, so it starts at "48%".
	 */
	private static int m_OverlayTransparencyDefault = 123;
  /**
   * Starts at the default, so the slider and its label agree before any listener is attached.
   */
    // OverlayTransparency
	protected final JSlider m_OverlayTransparencySlider = new JSlider(
			JSlider.HORIZONTAL, 0, 255, m_OverlayTransparencyDefault);

    /**
     * Shows the slider value as a whole percentage of 255 using integer division: 255 gives
     * "100%", and 128 gives 12800/255 = 50, so "50%".
     */
	protected final JLabel m_OverlayTransparencyLabel = new JLabel(Integer
			.toString(m_OverlayTransparencyDefault * 100 / 255)
			+ "%");
  /**
   * Built in createAdjustPanel and kept in a field, like the window, level and sharpen listeners.
   */
  protected ChangeListener      m_OverlayTransparencySliderChangeListener;
	
	
	// ui component size in pixels
	int m_CenterPanelWidth = 0;
	int m_CenterPanelHeight = 0;

	// SurgerySurfaces
    // Document containers
	/**
	 * Root of the bone segment hierarchy, assigned by setImageVisible and set back to null when an
	 * image is cleared; reloadSegmentListeners logs an error and returns while it is null.
	 */
	/**
	 * Root of the bone segment tree; passed to the order action and to the database check run
	 * before fitting.
	 */
	private CBoneSegment m_RootSegment;
	HashMap<Integer, SurfaceOverlayModel> m_SurfaceOverlayModels = new HashMap<Integer, SurfaceOverlayModel>();
	ArrayList<Integer> m_AddedSurfaces = new ArrayList<Integer>();
  /**
   * Receives the overlay transparency each time the overlay slider moves.
   */
	// Surgery segment container
    /**
     * The surgery container that the osteotomy panel is initialised with, that saves the data, and
     * that resets segment visibility when move mode ends.
     */
    private SurgeryContainer  surgeryContainer_;
	private IRxApplication m_App;
	
	/**
	 * Created on the first axis update and reused afterwards.
	 */
	private RotationAxis mandibleRotationAxis_;
    /**
     * Passed to the renderer's onShowNerves when leaving the module; nothing here assigns it after
     * initialisation.
     */
    private boolean showNervesInRendering_ = false;
	private SurgeryObjectBrowsers surgeryObjectBrowsers_;

  /**
   * Set through enableSplintButton and cleared whenever untoggleOperationStepElements runs.
   */
	/**
	 * Gate for the splint button: while false, pressing it only shows a hint asking the user to
	 * select a step for splint design.
	 */
	private boolean splintDialogEnabled_ = false;

	/**
	 * Starts as null, yet the screw action calls isVisible on it unguarded, so it must be created
	 * before that button is pressed.
	 */
	private SegmentTreeDialog segmentTreeDialog_ = null;
	
	/**
	 * Created once, on the first setImageVisible that loads a root, and reinitialized on every
	 * later load.
	 */
	private SegmentTreePanel segmentTreePanel_ = null;
	
	/**
	 * These flags are true only while setImageVisible, the open branch or the clear branch is
	 * running.
	 */
	boolean setImageInProgress = false;
	boolean openImageInProgress = false;
	boolean clearImageInProgress = false;
	
	/**
	 * Reassigned from segmentTreePanel_ each time an image is set.
	 */
	public SegmentTree m_SegmentTree;

            /**
             * May be null; when present, its frame is shown in every mode except voxel segments.
             */
    /**
     * Created lazily on the first entry with rendering enabled and reused after that; it stays
     * null until then, which is why the leave paths check it before hiding its frame.
     */
    private WindowGlue m_windowGlue;
	private JButton m_SoftTissueSimulationButton;
    /**
     * Completed to 100 and then released at the end of an entry, so it reports progress at most
     * once.
     */
    RxProgressMonitor m_initializationProgressMonitor;

    /**
     * While true, refreshTreeNow returns at once, so callers can batch segment changes without the
     * tree rebuilding after each one.
     */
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

  //============================================================================
  // toolbar
  //============================================================================
  //
  private JPanel createToolsButtonPanel()
  {
    // One Action variable is reused: each button takes the action built just before it, so a new
    // action must be assigned before each createButton call.
    Action action = null;
    boolean    toggleButton  = true;
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
    
    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    
    // trimming
    toggleButton = true;
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        final AbstractButton b = (AbstractButton)e.getSource();
        // resetSurgeryMode gets the button and its new state before the measuring buttons are
        // touched.
        SurgeryUI.this.resetSurgeryMode(b, b.isSelected());
        if ( b.isSelected() )
        {
          m_ButtonMeasureLength.setEnabled(false);
          m_ButtonMeasureAngle.setEnabled(false);
          m_ButtonResetMeasurements.setEnabled(false);
          m_TrimmingToolPanel.initPanel(SurgeryUI.this);
        }
      }
    };
    m_ButtonTrim = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_trim_dental_area.png"), 
      ResImg3D.loadIcon("i_trim_dental_area_s.png"), 
      ResImg3D.loadIcon("i_trim_dental_area_s.png"), 
      ResImg3D.TIP_TRIM_PAINTBRUSH, 
      toggleButton, 
      "ResImg3D.TIP_TRIM_PAINTBRUSH"
    );
    buttonList .add(m_ButtonTrim);
    // Trim, length and angle go into m_ExclusiveButtons; the reset button is left out of this
    // list.
    m_ExclusiveButtons.add(m_ButtonTrim);      
    
    // measure length
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        final AbstractButton b = (AbstractButton)e.getSource();
        // Clearing the angle toggle first means at most one of the two measuring tools stays
        // selected.
        SurgeryUI.this.m_ButtonMeasureAngle.setSelected(false);
        // The GUI mode is saved here and restored after the switch, so setLengthMeasuringMode
        // cannot leave the canvas in a different GUI mode.
        RxCanvas3D.GUIMode guiMode = m_SurfacePanel.getCurrentGUIMode();
        // onMeasureMode runs only when the tool is being switched on; it gets 2 here and 1 from
        // the angle tool.
        if (b.isSelected()) SurgeryUI.this.onMeasureMode(m_ButtonMeasureLength.isSelected(), 2);
        m_SurfacePanel.setLengthMeasuringMode(b.isSelected());
        m_SurfacePanel.setCurrentGUIMode(guiMode);
      }
    };
    m_ButtonMeasureLength = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg.loadIcon("i_length_32.png"), 
      ResImg.loadIcon("i_length_32_s.png"), 
      ResImg.loadIcon("i_length_32_s.png"), 
      ResImg3D.TIP_MEASURE_LENGTH, 
      toggleButton, 
      "ResImg3D.TIP_MEASURE_LENGTH"
    );
    buttonList.add(m_ButtonMeasureLength);
    m_ExclusiveButtons.add(m_ButtonMeasureLength);

    // measure angle
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        final AbstractButton b = (AbstractButton)e.getSource();
        // Mirror of the length action: the length toggle is cleared and the GUI mode is restored
        // after the angle mode changes.
        SurgeryUI.this.m_ButtonMeasureLength.setSelected(false);
        RxCanvas3D.GUIMode guiMode = m_SurfacePanel.getCurrentGUIMode();
        if (b.isSelected()) SurgeryUI.this.onMeasureMode(m_ButtonMeasureAngle.isSelected(), 1);
        m_SurfacePanel.setAngleMeasuringMode(b.isSelected());
        m_SurfacePanel.setCurrentGUIMode(guiMode);
      }
    };
    m_ButtonMeasureAngle = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg.loadIcon("i_angle_32.png"), 
      ResImg.loadIcon("i_angle_32_s.png"), 
      ResImg.loadIcon("i_angle_32_s.png"), 
      ResImg3D.TIP_MEASURE_ANGLE, 
      toggleButton, 
      "ResImg3D.TIP_MEASURE_ANGLE"
    );
    buttonList.add(m_ButtonMeasureAngle);
    m_ExclusiveButtons.add(m_ButtonMeasureAngle);

    // reset measurements
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        final AbstractButton b = (AbstractButton)e.getSource();
        // Measurements are cleared in two places, the surface panel and the controller's lengths
        // and angles stored under the "SU" UI key; skipping either would leave old values behind.
        SurgeryUI.this.m_SurfacePanel.resetMeasurements();
				SurgeryUI.this.m_Controller.clearLengthsAndAngles(Constant3D.getUIKey("SU"));
        // The button is created as a toggle, so it is deselected at once and acts like a push
        // button.
        b.setSelected(false);
      }
    };
    toggleButton = true;
    m_ButtonResetMeasurements = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_trim_reset.png"), 
      ResImg3D.loadIcon("i_trim_reset_s.png"), 
      null, 
      "Reset measurements", 
      toggleButton, 
      "Reset measurements"
    );
    buttonList.add(m_ButtonResetMeasurements);
    
    // assemble the tool bar 0
    int buttonsPerRow = 6;
    int panelID       = RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY;
    int subParID      = RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S6;
    
    JPanel tbg0 = RomexisToolBar.createToolBarPanel(
                                      ResImg3D.L_CEPHALOMETRIC_TOOLS, 
                                      buttonList, 
                                      -buttonsPerRow, 
                                      panelID, 
                                      subParID,
                                      true, 
                                      false);
    buttonPanel.add(tbg0);
   
    // nothing more to do
    buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    buttonPanel.setOpaque(false);
    return buttonPanel;
  }

  //============================================================================
  // controls
  //============================================================================
  //
  @Override
  protected JPanel createAdjustPanel()
  {
    JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    adjustPanel.setOpaque(false);
    adjustPanel.setBackground(LAFConstants.grey7);
    adjustPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    
    // The overlay slider row is appended to the base class slider panel, below its other sliders.
    JPanel panel = createAdjustPanelSliders();
    
    JPanel overlayTransparencyPanel = PanelFactory.createSliderPanel(
        "d_adjust_overlay.png", m_OverlayTransparencySlider, m_OverlayTransparencyLabel);
    m_OverlayTransparencyLabel.setFont(PanelFactory.m_SmallFont);
    m_OverlayTransparencyLabel.setForeground(LAFConstants.GREY0);
    m_OverlayTransparencyLabel.setOpaque(false);
    m_OverlayTransparencySlider.setEnabled(true);
    m_OverlayTransparencySlider.setToolTipText(ResImg3D.TIP_ADJUST_OVERLAY_TRANSPARENCY);

    m_OverlayTransparencySlider.setOpaque(false);
        
    UsageTrackingTools.registerSlider(m_OverlayTransparencySlider, "ResImg3D.TIP_ADJUST_OVERLAY_TRANSPARENCY");
    
    panel.add(Box.createRigidArea(new Dimension(0, 2)));
    panel.add(overlayTransparencyPanel);

    JPanel buttonPanel = createAdjustButtonPanel(
                              RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY, 
                              RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S1);
    buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    JPanel surfaceQualityControlPanel = createSurfaceQualityControlPanel();
    
    adjustPanel.add(panel);
    adjustPanel.add(Box.createVerticalStrut(8));
    adjustPanel.add(surfaceQualityControlPanel);
    adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));
    adjustPanel.add(buttonPanel);
    
    // Each image slider listener follows the same order: update the label, which returns the
    // slider value; read the other value from the controller; rebuild the lookup table; then call
    // lookupTableChanged so the views repaint.
    m_WindowSliderChangeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // Window comes from the slider while level is read back from the controller, so both
        // values reach updateLookupTable together.
        int window = updateWindowLabel();
        int level = m_ImageController.getLevelValue();
        m_ImageController.updateLookupTable(window, level);        
        m_ImageController.lookupTableChanged();
      }
    };
    m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);
    
    m_LevelSliderChangeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        int level = updateLevelLabel();
        int window = m_ImageController.getWindowValue();
        m_ImageController.updateLookupTable(window, level);
        m_ImageController.lookupTableChanged();
      }
    };
    m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);
    
    m_SharpenSliderChangeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // Sharpen skips updateLookupTable and only calls setSharpen before the change notice.
        int sharpen = updateSharpenLabel();
        m_ImageController.setSharpen(sharpen);
        m_ImageController.lookupTableChanged();        
      }
    };
    m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
    
    m_OverlayTransparencySliderChangeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e) {
        // Overlay transparency goes to the surgery container, not the image controller;
        // lookupTableChanged is still called so the views redraw with the new overlay.
        int overlayTransparency = updateOverlayTransparencyLabel();
        surgeryContainer_.setTransparency(overlayTransparency);
        m_ImageController.lookupTableChanged();        
      }
    };
    m_OverlayTransparencySlider.addChangeListener(m_OverlayTransparencySliderChangeListener);
    
    // All listeners are attached before the defaults are applied. Window and level are seeded with
    // the controller defaults divided by 16, so a default window of 4000 gives 250.
    setWindow(m_ImageController.getDefaultWindow() / 16);
    setLevel(m_ImageController.getDefaultLevel() / 16);
    setSharpen(m_ImageController.getDefaultSharpen());
    // The overlay default is the same static 123 the slider and label were built with.
    setOverlayTransparency(m_OverlayTransparencyDefault);

    return adjustPanel;    
  }
  
  
  //============================================================================
  // button panel
  //============================================================================
  //
  @Override
  protected JPanel createAdjustButtonPanel(int mainToolbarId, int subToolbarId)
  {
    Action action = null;
    AbstractButton button = null;
    
    boolean isModeButton = true;
    boolean toggleButton = true;
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

    // Zoom
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Zoom mode is set on the controller for this UI's key and follows the toggle's new state.
        m_Controller.setZoomMode(getUIKey(), ((AbstractButton)e.getSource()).isSelected());        
      }
    };
    button = ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_zoom.png"),
      ResImg3D.loadIcon("i_zoom_s.png"),
      null,
      ResImg3D.TIP_ZOOM_MODE,
      toggleButton, 
      "ResImg3D.TIP_ZOOM_MODE"
    );
    m_ButtonZoom = (JToggleButton)button;
    // Zoom starts selected; setSelected on a JToggleButton fires no ActionEvent, so the controller
    // is not called here.
    m_ButtonZoom.setSelected(true);
    buttonList .add(button);

    // toggle anno
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        final boolean show = ((AbstractButton)e.getSource()).isSelected();
        SurgeryUI.this.onToggleOverlay(show);
      }
    };
    button = ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_show_orient_lines.png"), 
      ResImg3D.loadIcon("i_show_orient_lines_s.png"), 
      ResImg3D.loadIcon("i_show_orient_lines_h.png"), 
      ResImg3D.TIP_SHOW_ANNOS, 
      toggleButton, 
      "ResImg3D.TIP_SHOW_ANNOS"
    );
    m_ButtonShowOLns = (JToggleButton) button;
    // Annotations start selected without calling onToggleOverlay, for the same reason.
    m_ButtonShowOLns.setSelected(true);
    buttonList .add(button);
    
    // softreset
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        SurgeryUI.this.onResetOrientation();
      }
    };
    isModeButton = false;
    // Soft reset is built with the toggle flag false, so it is a plain button that runs
    // onResetOrientation on each click.
    m_SoftResetButton = ButtonFactory.createButton(
                        action,
                        ResImg3D.loadIcon("i_soft_reset.png"), 
                        ResImg3D.loadIcon("i_soft_reset_s.png"), 
                        null,
                        ResImg3D.L_RESET_ORIENTATION, 
                        false, 
                        "ResImg3D.L_RESET_ORIENTATION");
    m_SoftResetButton.setSelected(false);
    

    // histogramdlg
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        SurgeryUI.this.onHistogramDialog();
      }
    };
    button = ButtonFactory.createButton
    (
      action, 
      ResImg.loadIcon("i_measure_histogram.png"), 
      ResImg.loadIcon("i_measure_histogram_s.png"), 
      null,
      ResImg.L_TB_3DH_ADJUST_LEVELS, 
      toggleButton, 
      "ResImg.L_TB_3DH_ADJUST_LEVELS"
    );
    // The histogram dialog toggle starts off and opens the dialog through onHistogramDialog.
    button.setSelected(false);
    m_HistogramDlgButton = (JToggleButton)button;  
    buttonList.add(button);
    
    
    // sagittal
    isModeButton = true;
    toggleButton = true;
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Each slice button shows or hides its center panel by key ("SX", "SY" or "SZ") and then
        // calls updateRenderingPlaneVisibility so the 3D planes match the panels shown.
        m_SurgeryCenterPanel.showSlicePanel( "SX", ((AbstractButton)e.getSource()).isSelected());
        updateRenderingPlaneVisibility();
      }
    };
    m_ShowSagittalButton = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_compare_sagittal.png"), 
      ResImg3D.loadIcon("i_compare_sagittal_s.png"), 
      ResImg3D.loadIcon("i_compare_sagittal_s.png"), 
      ResImg3D.L_COMPARE_SAGITTAL_VIEW, 
      toggleButton, 
      "ResImg3D.L_COMPARE_SAGITTAL_VIEW"
    );
    // Sagittal and axial start selected and coronal starts off. These calls fire no action, so the
    // center panel's first layout has to agree with them by itself.
    m_ShowSagittalButton.setSelected(true);
    buttonList.add(m_ShowSagittalButton);

    // coronal
    isModeButton = true;
    toggleButton = true;
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
          m_SurgeryCenterPanel.showSlicePanel( "SY", ((AbstractButton)e.getSource()).isSelected());
          updateRenderingPlaneVisibility();
      }
    };
    m_ShowCoronalButton = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_compare_coronal.png"), 
      ResImg3D.loadIcon("i_compare_coronal_s.png"), 
      ResImg3D.loadIcon("i_compare_coronal_s.png"), 
      ResImg3D.L_COMPARE_CORONAL_VIEW, 
      toggleButton, 
      "ResImg3D.L_COMPARE_CORONAL_VIEW"
    );
    m_ShowCoronalButton.setSelected(false);
    buttonList.add(m_ShowCoronalButton);

    // axial
    isModeButton = true;
    toggleButton = true;
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
          m_SurgeryCenterPanel.showSlicePanel( "SZ", ((AbstractButton)e.getSource()).isSelected());
          updateRenderingPlaneVisibility();
      }
    };
    m_ShowAxialButton = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_compare_axial.png"), 
      ResImg3D.loadIcon("i_compare_axial_s.png"), 
      ResImg3D.loadIcon("i_compare_axial_s.png"), 
      ResImg3D.L_COMPARE_AXIAL_VIEW, 
      toggleButton, 
      "ResImg3D.L_COMPARE_AXIAL_VIEW"
    );
    m_ShowAxialButton.setSelected(true);
    buttonList.add(m_ShowAxialButton);
    
    // pack all into a toolbar
    int buttonsPerRow = 6;

    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    buttonPanel.setOpaque(false);
    buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

    // keep track of the buttons
    m_PopupButtonList.add(new String(ResImg3D.L_ADJUST));
    m_PopupButtonList.addAll(buttonList);

    // assemble the tool bar; the toolbar ids are always the surgery ones
    JPanel tbg0 = RomexisToolBar.createToolBarPanel(
                                            ResImg3D.L_ADJUST, 
                                            buttonList, 
                                            -buttonsPerRow, 
                                            RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY, 
                                            RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S1, 
                                            true, 
                                            false);
    buttonPanel.add(tbg0);
    
    return buttonPanel;
  }
  
  /**
   * Adds all three slice panels, X, Y and Z, as listeners for changes to the given bone segment.
   */
  public void addSlicePanelsToSegmentChangeListener(CBoneSegment segment) {
    m_PanelX.addPanelToSegmentChangeListener(segment);
    m_PanelY.addPanelToSegmentChangeListener(segment);
    m_PanelZ.addPanelToSegmentChangeListener(segment);    
  }

  protected JPanel createSurgicalToolsPanel()
  {
    // The move mode panel is created first and sized to the control panel width with a height of
    // 100, the same size as the auto cut panel.
    m_SpinnerPanel = new SurgeryMoveModePanel(this, new Dimension(m_ControlPanelWidth, 100), m_ImageController);    
    JPanel toolsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    toolsPanel.setOpaque(false);     
    toolsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    toolsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    JPanel buttonPanel = createSurgicalToolsButtonPanel();
    // The button panel is replaced by its strut-wrapped form, and the later alignment call acts on
    // the wrapper.
    buttonPanel = UITools.wrapInStrutPanel(buttonPanel);

    m_AutoCutPanel = new AutoCutPanel(this.m_RendererPanel, this.m_Controller, this, new Dimension(m_ControlPanelWidth, 100));
    // Auto cut and move mode panels are added hidden, below the buttons, and stay hidden until
    // other code makes them visible.
    m_AutoCutPanel.setVisible(false);

    m_SpinnerPanel.setVisible(false);        
    
    toolsPanel.add(buttonPanel);
    toolsPanel.add(m_AutoCutPanel);
    toolsPanel.add(m_SpinnerPanel);      
    
    buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    
    return toolsPanel;
  }

    protected JPanel createSurgicalToolsButtonPanel() 
    {
        Action action             = null;
        boolean isModeButton      = true;
        boolean toggleButton      = true;
        //----------------------------------------------------------------------------------
        // Initialize
        //----------------------------------------------------------------------------------
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();     
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);      
        isModeButton = false;
        toggleButton = true;

        //----------------------------------------------------------------------------------
        // 1. Create segment osteotomies
        //----------------------------------------------------------------------------------
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                // The work runs on a new thread, so actionPerformed returns at once and the
                // renderer and panel calls below run off the event thread.
                Thread actionThread = new Thread() 
                {
                    public void run() 
                    { 
                        AbstractButton b = ((AbstractButton) e.getSource());
                        // Surgery mode and voxel-rendering permission follow the button state
                        // before the init check, so they change even when the check then cancels
                        // the action.
                        resetSurgeryMode(b,b.isSelected());
                        m_SurfacePanel.allowSwitchingToVoxelRendering(b.isSelected()); 
                        m_SurfacePanel.updatePanel();

                        // If the check fails the button is deselected and nothing else happens;
                        // the rendering panel and landmark configuration stay as they were.
                        if (checkIfInitIsDone("initialize automatic cutting templates") == false) 
                        {
                            b.setSelected(false);
                            return;
                        }
   
                        // The surface-segment rendering panel is chosen in both branches, on
                        // switch-on and on switch-off.
                        setCorrectRenderingPanel(RendererPanelRT.SHOW_SURFACE_SEGMENTS);
   
                        if (b.isSelected()) 
                        {
                            // init UI when starting templates
                            m_ShowDentalModels.setEnabled(false);
                            // Turning templates on also hides the target occlusion model, the
                            // orientation planes and the rotation axis, and shows ceph points,
                            // with each related toggle button set to match.
                            m_Controller.setCurrentLandmarkConfiguration(10);
                            m_AutoCutPanel.init(surgeryContainer_,segmentTreePanel_.getTreeTransferHandler());
                            m_Controller.setVisibilityOfTargetOcclusionModel(false,false);
                            m_Controller.setShowRootPoints(true); 
                            m_ShowOrientationPlanesButton.setSelected(false);
                            m_ShowRotationAxisButton.setSelected(false);
                            m_ButtonXYZPlane.setSelected(false);
                            m_ShowCephPointsButton.setSelected(true);
                            setVisibilityOfHeadOrientationPlanes(false);
                            setVisibilityOfCephPoints(true);
                            m_RendererPanel.setShowRotationAxis(false,false); 
   
                            updateRenderingPlaneVisibility();
                            // Segments go back to their initial position before the osteotomy
                            // panel is shown and cutting-plane editing is enabled.
                            setSegmentsToInitialPosition();
                            m_AutoCutPanel.setVisible(b.isSelected()); 

                            m_Controller.setModifyCuttingPlanesMode(getUIKey(),true); 
                            // Planes are attached only after modify-cutting-planes mode is turned
                            // on for this UI key.
                            m_AutoCutPanel.attachPlanes();
                        } else 
                        {
                            // Switching templates off only resets the landmark configuration; the
                            // other visibility flags changed on switch-on are left as they are.
                            m_Controller.setCurrentLandmarkConfiguration(-1); 
                        }
                    }
                };
                actionThread.start();
            }
        };
        
        m_AutocutButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_auto_cut.png"), ResImg3D.loadIcon("i_auto_cut_S.png"), null, ResImg3D.TIP_SURGERY_CREATE_OSTEOTOMIES, toggleButton, "ResImg3D.TIP_SURGERY_CREATE_OSTEOTOMIES");
        m_AutocutButton.setSelected(false);
        buttonList.add(m_AutocutButton); 

        //----------------------------------------------------------------------------------
        // 2. Attach target occlusion model
        //----------------------------------------------------------------------------------
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) 
            {
                AbstractButton b = ((AbstractButton) e.getSource());
                resetSurgeryMode(b,b.isSelected());

                if (checkIfInitIsDone("import target occlusion") == false) 
                {
                    b.setSelected(false);
                    return;
                }
                
                if (b.isSelected())
                {
                    launchFittingDialog();
                }
                // The toggle works as a push button: it is always deselected once the fitting
                // dialog call returns, so it never stays selected.
                b.setSelected(false);
            }
        };
        m_FittingDialogButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_imp_planscan.png"),
                ResImg3D.loadIcon("i_imp_planscan_s.png"), null,
                ResImg3D.TIP_SURGERY_IMPORT_TARGET_OCCLUSION, true,
                "ResImg3D.L_SURGERY_IMPORT_TARGET_OCCLUSION");
        buttonList.add(m_FittingDialogButton);    
        
        //----------------------------------------------------------------------------------
        // 3. Add move button
        //----------------------------------------------------------------------------------                                                               
        isModeButton = false;
        toggleButton = true;
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            { 
                AbstractButton b = ((AbstractButton) e.getSource());
                resetSurgeryMode(b,b.isSelected());
                                                              
                // In accuracy mode the init check is skipped, so segments can be moved before
                // initialisation is done.
                if(cephContainer_.isAccuracyMode_ == false)  
                {
                    if(checkIfInitIsDone("move bone segments") == false) 
                    {
                        b.setSelected(false);
                        return;
                    }
                }                                                                
                
                // The controller's move mode follows the button state before any panel changes, in
                // both directions.
                m_Controller.setMoveMode(getUIKey(), b.isSelected());

                if (b.isSelected()) 
                { 
                    // Entering move mode shows the rotation axis, hides orientation planes and
                    // overlays, and opens the slider panel prepared for the current selection.
                    setVisibilityOfHeadOrientationPlanes(false);
                    m_ShowOrientationPlanesButton.setSelected(false);
                    
                    m_RendererPanel.setShowRotationAxis(true, false);
                    m_ShowRotationAxisButton.setSelected(true);
                    
                    m_ButtonShowOLns.setSelected(false);
                    onToggleOverlay(false);

                    m_SpinnerPanel.initMoveModePanel();
                    m_SpinnerPanel.setVisible(true);
                } 
                else 
                { 
                    // Leaving move mode restores the overlay, resets the landmark configuration,
                    // turns off the grid in both button and renderer, and makes every segment
                    // below the root visible again.
                    m_ButtonShowOLns.setSelected(true);
                    onToggleOverlay(true);
                    m_Controller.setCurrentLandmarkConfiguration(-1);
                    m_RendererPanel.setShowRotationAxis(false, false);
                    m_ShowRotationAxisButton.setSelected(false);
                    m_SpinnerPanel.setVisible(false);
                    
                    m_ShowGridButton.setSelected(false);
                    m_RendererPanel.setShowMeasurementGrid(m_ShowGridButton.isSelected());
                    
                    surgeryContainer_.setSegmentVisibilityRecursively(m_RootSegment, true);
                }
                
                // Panel slot 0 is closed while the move panel is visible; otherwise it is opened
                // only when an image is loaded.
                if (m_SpinnerPanel.isVisible()){ m_PanelFiFo.close(0); } else if (m_ImageController.imageAvailable()) { m_PanelFiFo.open(0); }
            }
        };
        m_MoveModeButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_gimball_32.png"), ResImg3D.loadIcon("i_gimball_32_s.png"), null, ResImg3D.T_SURGERY_PLAN_MOVEMENTS, toggleButton, "ResImg3D.T_SURGERY_PLAN_MOVEMENTS");
        m_MoveModeButton.setSelected(false);
        buttonList.add(m_MoveModeButton);       
        //----------------------------------------------------------------------------------
        // all done, so create panel
        //----------------------------------------------------------------------------------
        int buttonsPerRow = 6;
        // Buttons appear in the order they were added to the list: osteotomies, target occlusion,
        // then move mode.
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_SURGERY_SURGICAL_TOOLS, buttonList, -buttonsPerRow,     RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY,     RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S3, true, false);
        buttonPanel.add(tbg0);
        buttonPanel.setBackground(LAFConstants.grey7);
        buttonPanel.setOpaque(false);
        
        return( buttonPanel);
    } 
    
    /**
     * The change listener is removed around setValue, so a value set from code updates the label
     * without firing the slider's own handler. Setting the value the slider already has does
     * nothing.
     */
    public void setOverlayTransparency(int transparency)
    {
        if(m_OverlayTransparencySlider.getValue()!=transparency)
        {
            m_OverlayTransparencySlider.removeChangeListener(m_OverlayTransparencySliderChangeListener);
            m_OverlayTransparencySlider.setValue(transparency);
            updateOverlayTransparencyLabel();
            m_OverlayTransparencySlider.addChangeListener(m_OverlayTransparencySliderChangeListener);
        }
    }

    /**
     * Returns the raw slider value in 0..255 and writes the label as a truncated percentage, e.g.
     * 200 gives 20000/255 = 78, so "78%".
     */
    protected int updateOverlayTransparencyLabel()
    {
        int overlayTransparency = m_OverlayTransparencySlider.getValue();
        m_OverlayTransparencyLabel.setText( Integer.toString( overlayTransparency * 100 / 255 ) + "%" );
        return overlayTransparency;
    }

    /**
     * The dialog is created only once. Later calls keep the existing instance and its position.
     */
    private void initSegmentTreeDialog() 
    {
        if(segmentTreeDialog_==null)
        {
            segmentTreeDialog_ = new SegmentTreeDialog(this.m_windowGlue.getJFrame(), segmentTreePanel_);
            Dimension ss = this.m_DialogOwner.getSize();
            // Both coordinates come from the owner's width: a width of 1600 places the dialog at
            // (200, 133).
            segmentTreeDialog_.setLocation((int) (ss.width / 8.0), (int) (ss.width / 12.0));
                   
            segmentTreeDialog_.addComponentListener(new ComponentAdapter() 
            {
                public void componentHidden(ComponentEvent e) 
                {
                    // Hiding the dialog by any route turns the tree selection listener off and
                    // clears the tree button, which keeps the button in line with dialog
                    // visibility.
                    disableSegmentTreeSelectionListener();
                    m_ShowSegmentTreeButton.setSelected(segmentTreeDialog_.isVisible());
                }
            });
        }
    }

    /**
     * segmentTreeDialog_ must already exist. The tree is refreshed and its selection listener
     * enabled before the dialog becomes visible, so the first selection events see current data.
     */
    public void openSegmentTreeDialog()
    {
        if(!this.segmentTreeDialog_.isVisible())
        {
            refreshTreeNow();
            enableSegmentTreeSelectionListener();
            m_ShowSegmentTreeButton.setSelected(true);
            this.segmentTreeDialog_.setVisible(true);
        }
    }
    
    private void closeSegmentTreeDialog()
    {
        if(segmentTreeDialog_.isVisible())
        {
            segmentTreeDialog_.setVisible(false);
        }
    }
    
    protected LinkedList<AbstractButton> createTreeButtons() 
    {
        LinkedList<AbstractButton> list = new LinkedList<AbstractButton>();
        
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        JButton clearBtn = new JButton("Clear");
        
        // Clear is ignored while no segment tree exists.
        clearBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (m_SegmentTree!=null) {
                    clearTreeSelection();
                }
            }
        });
        
        JButton refreshBtn = new JButton("Refresh");
        refreshBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshTreeNow();
            }
        });
        
        
        JButton prepareSaveBtn = new JButton("Save");
        prepareSaveBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                prepareSave();
            }
        });
        
        list.add(clearBtn);
        list.add(refreshBtn);
        list.add(prepareSaveBtn);
        
        return list;
    }
    
    /**
     * Shows a wait cursor, pauses 200 ms, saves the surgery container and updates references, then
     * restores the default cursor and sets the root segment as image 0.
     */
    protected void prepareSave() {
        long startTime = System.currentTimeMillis();
        
        try {
            // Any Exception, including an interrupted sleep, is logged and skips the rest of the
            // block, so the cursor reset and setCImage do not run; the duration is still logged.
            try {
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                Thread.sleep(200);
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                
                
                RxLogWriter.LOG.debug("DEBUG: Surg tree save initiating...");
                surgeryContainer_.saveDataAndUpdateReferences();
                RxLogWriter.LOG.debug("DEBUG: Surg tree saving done.");
                
                
                this.setCursor(Cursor.getDefaultCursor());
                m_ImageController.setCImage(m_RootSegment, 0);
            } catch(Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        } catch(Throwable e) {
           throw(e);
        }
        
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        RxLogWriter.LOG.debug("DEBUG: SurgeryUI.prepareSave() duration: "+duration+"ms");
        
    }
    
  
        
    /**
     * Clears the controller's anatomic landmarks, marks the segment annotations as deleted, then
     * refreshes the tree, unless the tree is frozen.
     */
    public void removeAnnotations() {
        m_Controller.deleteAnatomicLandmarks(m_Controller.getAnatomicLandmarks(-1));
        deleteCAnnotationsRecursively(m_RootSegment);
        refreshTreeNow();
    }
    
    /**
     * Walks the segment hierarchy depth-first from the given segment, visiting its own annotations
     * before its children.
     */
    private void deleteCAnnotationsRecursively(CBoneSegment segment) {
        LinkedList<CAnnotation> cannos = segment.getActiveCAnnotations();
        
        if(cannos!=null && !cannos.isEmpty()) {
            Iterator<CAnnotation> cannoIter =  cannos.iterator();
            while(cannoIter.hasNext()) {
                CAnnotation canno = cannoIter.next();
                // Annotations with a positive ID are only flagged as deleted and stay in the list;
                // all others are removed. IDs [5, 0, -1] leave only 5, flagged as deleted.
                if(canno.getAnnotationID() > 0) {
                    canno.setDeleted();   
                } else {
                    // Removal goes through the iterator, so the list can change while it is being
                    // walked without a ConcurrentModificationException.
                    cannoIter.remove();
                }
            }
        }
            
        ArrayList<CBoneSegment> childSegments = segment.getChildSegments(true);
        if(childSegments!=null && !childSegments.isEmpty()) {
            for(CBoneSegment elem: childSegments) {
                deleteCAnnotationsRecursively(elem);
            }
        }
    }
    

    /**
     * Clears the Swing tree selection and every segment's selected flag, passes the resulting
     * selection to the move panel, and then repaints the tree panels.
     */
    public void clearTreeSelection() {
        m_SegmentTree.getSelectionModel().clearSelection();
        segmentTreePanel_.setSegmentSelectedRecursively(m_RootSegment, false);
        m_SpinnerPanel.setSelectedSegment(segmentTreePanel_.getSelectedSegments());
        segmentTreePanel_.refreshTreePanels(); 
    }
    
    public void setFreezeSegmentTree(boolean flag) {
        m_freezeSegmentTree = flag;
    }
    
    public void refreshTreeNow() {
        if(m_freezeSegmentTree) return;
        
        // No refresh happens until a segment tree exists.
        if(m_SegmentTree!=null) {
            segmentTreePanel_.refreshTreeNow();
        }
    }
    
    /**
     * Sends the tree's current selection to the move panel and updates the controller's generation
     * state for this UI key, based on whether an image is loaded.
     */
    public void selectedSegmentsChanged() {        
        m_SpinnerPanel.setSelectedSegment(segmentTreePanel_.getSelectedSegments());
        m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(), 0);
    }
    
    public void setSegmentSelectionManually(ArrayList<CBoneSegment> selectedSegments) {
        segmentTreePanel_.setSegmentSelectionManually(selectedSegments);
    }
    
    public SegmentTreePanel getSegmentTreePanel() {
        return segmentTreePanel_;
    }
    
    /**
     * Called when the tree dialog is hidden, so tree selection events stop while it is not shown.
     */
    public void disableSegmentTreeSelectionListener() {
        segmentTreePanel_.disableTreeSelectionListener();
    }
    
    public void enableSegmentTreeSelectionListener() {
        segmentTreePanel_.enableTreeSelectionListener();
    }
    
    public ArrayList<CBoneSegment> getManuallySelectedSegments() {
        return segmentTreePanel_.getManuallySelectedSegments();
    }
    
    /**
     * Wraps the post-work buttons in the same toolbar layout as the surgical tools, under the
     * post-planning label and sub-toolbar id, inside a centred vertical panel.
     */
    protected JPanel createPostPlanningPanel()
    {
        LinkedList<AbstractButton> buttonList = createPostWorkButtons();

        // create main panel, stacking sub-panels vertically        
        JPanel toolsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        toolsPanel.setOpaque(false);
        toolsPanel.setBackground(LAFConstants.grey7);
        toolsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setBackground(LAFConstants.grey7);
        toolsPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        int buttonsPerRow = 6;
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_SURGERY_POST_PLANNING, buttonList, -buttonsPerRow,     RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY,     RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S4, true, false);
        buttonPanel.add( tbg0 );

        return toolsPanel;
    }

	@SuppressWarnings("serial")
	protected LinkedList<AbstractButton> createPostWorkButtons() {
		Action action = null;
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		toggleButton = true;

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The source is the toggle button built below, so the cast holds.
				AbstractButton b = (AbstractButton) e.getSource();
				if (splintDialogEnabled_) {
					// Only when the gate is open: resetSurgeryMode gets the new selection state,
					// and the splint dialog opens only on the press that selected the button.
					resetSurgeryMode(b, b.isSelected());
					if (b.isSelected()) {
						launchSplintGenerationDialog();
					}
				} else {
					String message = ResImg3D.MSG_SURGERY_SELECT_STEP_FOR_SPLINT_DESIGN;
					JOptionPane.showMessageDialog(SurgeryUI.this.getWindowGlueOwner(), message,
							ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				}
				// Always cleared at the end, so the toggle acts as a one-shot press and never
				// stays down.
				b.setSelected(false);
			}
		};

		// feature 198 disables the splint design
		if (!m_App.isFeatureLicensed(198)) {
			m_SplintDialogButton = (JToggleButton) ButtonFactory.createButton(action,
					ResImg3D.loadIcon("i_splint.png"), ResImg3D.loadIcon("i_splint_s.png"), null,
					ResImg3D.TIP_SPLINT_DESIGN, toggleButton, "ResImg3D.TIP_SPLINT_DESIGN");
			m_SplintDialogButton.setSelected(false);

			buttonList.add(m_SplintDialogButton);
		}


		toggleButton = false;
		action = new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				RxLogWriter.LOG.error("SurgeryUI: Generate Report");
				// A null result from the permission service ends the action without further work.
				if (m_Img3DModule.m_App.getPermissionService().authorizedForPrinting() == null) {
					return;
				}
			}
		};
		m_GenerateReportButton = (JButton) ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_generate_pdf.png"), ResImg3D.loadIcon("i_generate_pdf_s.png"),
				ResImg3D.loadIcon("i_generate_pdf_h.png"), ResImg3D.L_GENERATE_REPORT,
				toggleButton, "ResImg3D.L_GENERATE_REPORT");

		
		action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The order is made for the whole tree, starting from m_RootSegment.
				m_Img3DModule.onCreateProModelOrder(m_RootSegment);
			}
		};
		toggleButton = false;
		m_ProModelOrderButton = (JButton) ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_order_pro_model_32.png"),
				ResImg3D.loadIcon("i_order_pro_model_32_s.png"), null,
				ResImg3D.TIP_ORDER_IMPLANTS_AND_GUIDES, toggleButton,
				"ResImg3D.TIP_ORDER_IMPLANTS_AND_GUIDES");

		// Both flags are read once while the buttons are built; changing the properties later has
		// no effect until the buttons are built again.
		boolean isPSIScrewAddingEnabled = RxProperties
				.getBoolProperty(RxProperties.KEY_B_PSI_SCREW_ADDING_IN_CMF_ENABLED);

		boolean isPSIImportEnabled = RxProperties
				.getBoolProperty(RxProperties.KEY_B_STL_IMPORT_IN_CMF_ENABLED);

		action = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				// Order matters: the surgery mode is reset first, voxel rendering is allowed only
				// while screw adding is selected, the panel is refreshed, and then the controller
				// is told under this UI's key.
				resetSurgeryMode(b, b.isSelected());
				m_SurfacePanel.allowSwitchingToVoxelRendering(b.isSelected());
				m_SurfacePanel.updatePanel();
				m_Controller.setSurgeryScrewAdding(getUIKey(), b.isSelected());

				// When the segment tree dialog is open, its selection listener is attached again
				// so picks in the tree keep working in the new mode.
				if (segmentTreeDialog_.isVisible()) {
					enableSegmentTreeSelectionListener();
				}
			}
		};
		toggleButton = true;
		m_AddScrewButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_screw.png"),
				ResImg3D.loadIcon("i_screw_S.png"), null, ResImg3D.L_SURGERY_ADD_PROMODEL_IMPLANT_SCREW,
				toggleButton, "ResImg3D.L_SURGERY_ADD_PROMODEL_IMPLANT_SCREW");

		m_AddScrewButton.setSelected(false);
	
		if (isPSIScrewAddingEnabled) {
			buttonList.add(m_AddScrewButton);
		}
		

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Export needs a defined CENTER_OF_UPPER_INCISORS landmark; when it is null or
				// undefined, a warning is shown instead of the dialog.
				AnatomicLandmark center = m_Controller
						.getLandmarkOfType(AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS);

				if ((center != null) && (!center.isUndefined())) {
					SkullSTLExportDialog skullExportdialog = new SkullSTLExportDialog(
							getWindowGlueOwner(), ResImg3D.TIP_SURGERY_SKULL_STL_EXPORT, true,
							SurgeryUI.this, surgeryContainer_);

					skullExportdialog.setVisible(true);

					// The return value is read after setVisible returns; OK and CANCEL are only
					// logged, and any other value is ignored.
					if (skullExportdialog.getReturnValue() == JOptionPane.OK_OPTION) {
						RxLogWriter.LOG.info("Skull STL export confirmed");
					} else if (skullExportdialog.getReturnValue() == JOptionPane.CANCEL_OPTION) {
						RxLogWriter.LOG.info("Skull STL export cancelled");
					}
					
				} else {
					String message = ResImg3D.MSG_SURGERY_ADD_CUI;
					JOptionPane.showMessageDialog(SurgeryUI.this, message,
							ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				}
				// Cleared on every path, whether the dialog opened or the warning showed, so the
				// toggle never stays pressed.
				m_ExportToPromodelButton.setSelected(false);
			}
		};

		toggleButton = true;
		m_ExportToPromodelButton = (JToggleButton) ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_export_pro_model_32.png"),
				ResImg3D.loadIcon("i_export_pro_model_32_s.png"), null,
				ResImg3D.TIP_SURGERY_SKULL_STL_EXPORT, toggleButton, "ResImg3D.L_SURGERY_SKULL_STL_EXPORT");
		buttonList.add(m_ExportToPromodelButton);



		if (isPSIImportEnabled) {
			action = new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Import needs a selected operation step; without one, only an information
					// message is shown.
					CImage selectedOpStepCImage = surgeryContainer_.getSelectedOpStepCImage();
					if (selectedOpStepCImage != null) {
						CBoneSegment targetSegment = surgeryContainer_.getRootSegment();
						SurfaceOverlayModel surfModel = surgeryContainer_
								.importProModelDataToSurgeryPlan(SurgeryUI.this, targetSegment);
						// The tree and object browser are refreshed before the overlay model hears
						// of the root segment's transform, so the imported data is listed before
						// it is moved.
						refreshTreeNow();
						updateOperationStepObjectBrowser();
						surfModel.segmentTransformChanged(targetSegment);
					} else {
						JOptionPane.showMessageDialog(SurgeryUI.this.getWindowGlueOwner(),
								ResImg3D.MSG_SURGERY_SELECT_OP_STEP_FOR_PROMODEL_IMPLANT_PLAN, "",
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			};

			toggleButton = false;
			m_ImportFromProModelButton = (JButton) ButtonFactory.createButton(action,
					ResImg3D.loadIcon("i_import_pro_model.png"),
					ResImg3D.loadIcon("i_import_pro_model_s.png"), null,
					ResImg3D.TIP_SURGERY_IMPORT_PROMODEL_IMPLANT, toggleButton,
					"ResImg3D.L_SURGERY_IMPORT_PROMODEL_IMPLANT");
			buttonList.add(m_ImportFromProModelButton);

		}



        boolean softTissueSimulation_enabled = RxProperties.getBoolProperty(RxProperties.KEY_B_SOFT_TISSUE_SIMULATION_ENABLED);

        if (softTissueSimulation_enabled) {
            action = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    CImage selectedOpStepCImage = surgeryContainer_.getSelectedOpStepCImage();
                    // Like the import, the simulation needs a selected operation step, and a new
                    // controller is created on each press.
                    if (selectedOpStepCImage != null) {
                        SoftTissueSimulationCtrl simulationCtrl = new SoftTissueSimulationCtrl(SurgeryUI.this, surgeryContainer_,
                                m_ImageController, m_Img3DModule, m_Controller);
                        // A false return from startSoftTissueSimulation is reported to the user as
                        // a missing installation.
                        if (!simulationCtrl.startSoftTissueSimulation()) {
                            JOptionPane.showMessageDialog(SurgeryUI.this.getWindowGlueOwner(), "Please complete the installation process to continue", "No Soft Tissue Simulation Installation Found", JOptionPane.INFORMATION_MESSAGE);
                        }
                    } else {
                        JOptionPane.showMessageDialog(SurgeryUI.this.getWindowGlueOwner(), "Please first select a Saved Position from the list for the simulation", "Soft Tissue Simulation", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            };

            toggleButton = false;
            m_SoftTissueSimulationButton =  (JButton) ButtonFactory.createButton(action,
                    ResImg3D.loadIcon("i_softtissue_sim_TEMP.png"), ResImg3D.loadIcon("i_softtissue_sim_S_TEMP.png"), null,
                    ResImg3D.TIP_SURGERY_SOFT_TISSUE_SIMULATION, toggleButton, "ResImg3D.L_SURGERY_SOFT_TISSUE_SIMULATION");
            buttonList.add(m_SoftTissueSimulationButton);
        }

		return buttonList;
	}


	
	public void generateOperationState(String name, int type,
			ProgressMonitor progressMonitor) {
		// The step is extracted first, so the browser refresh that follows already includes it.
		surgeryContainer_.extractOperationStep(name, type, progressMonitor);
		
		surgeryObjectBrowsers_.updateOperationStepObjectBrowser(isMandibleRotationAxisEnabled());
		
	}

	/**
	 * Sorts the controller's surface overlays into upper and lower dental models, needs at least
	 * one on each side, lets the user set splint limits, and only after OK builds the splint
	 * design dialog on a worker thread.
	 */
	private void launchSplintGenerationDialog() {
		ArrayList<SurfaceOverlayModel> upperModels = new ArrayList<SurfaceOverlayModel>();
		ArrayList<SurfaceOverlayModel> lowerModels = new ArrayList<SurfaceOverlayModel>();
		HashMap<Integer, SurfaceOverlayModel> soms = m_Controller.getSurfaceOverlayModels();
		if ((soms != null) && (soms.size() > 0)) {

			// Kept are only type-4 overlays that are not attached to the root and are not post-op
			// models. Data position 1 goes to upper and any other position to lower, so an overlay
			// at position 2 lands in lowerModels.
			for (SurfaceOverlayModel som : soms.values()) {
				// type 4: dental model; data position 1: upper jaw
				if ((som.getSurfaceOverlay().getType() == 4)
						&& (!som.getSurfaceOverlay().belongsToRoot())
						&& (!som.getSurfaceOverlay().isPostOpDentalModel())) {

					if (som.getSurfaceOverlay().getDataPosition() == 1) {
						upperModels.add(som);
					} else {
						lowerModels.add(som);
					}
				}
			}
		}

		// The lower side is checked first, so when both sides are empty only one message appears
		// before returning.
		if (lowerModels.size() <= 0) {
			JOptionPane.showMessageDialog(this.getWindowGlueOwner(),
					ResImg3D.MSG_SURGERY_LOWER_DENTAL_MODEL_IS_MISSING, ResImg3D.MSG_WARNING,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (upperModels.size() <= 0) {
			JOptionPane.showMessageDialog(this.getWindowGlueOwner(),
					ResImg3D.MSG_SURGERY_LOWER_DENTAL_MODEL_IS_MISSING, ResImg3D.MSG_WARNING,
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// The main frame size is taken before the thread starts and passed to the splint dialog;
		// final lets the anonymous Runnable read it.
		final Dimension dim = m_Img3DModule.m_App.getMainFrame().getSize();

		final SplintCreation splint = new SplintCreation(upperModels, lowerModels);
		SplintLimitCreationDialog limitDialog = new SplintLimitCreationDialog(getWindowGlueOwner(),
				upperModels, lowerModels, ResImg3D.L_SURGERY_SET_SPLINT_LIMITS, splint, true);
		limitDialog.setPreferredSize(new Dimension(700, 700));
		limitDialog.setMinimumSize(new Dimension(700, 700));
		Dimension dialogSize = limitDialog.getSize();
		limitDialog.setLocation(this.getXCornerForDialog(dialogSize),
				this.getYCornerForDialog(dialogSize));
		limitDialog.setAlwaysOnTop(true);
		limitDialog.setVisible(true);

		// Cancel returns at once; any value other than OK or CANCEL also ends without opening the
		// design dialog.
		if (limitDialog.getReturnValue() == JOptionPane.CANCEL_OPTION) {
			return;
		}

		if (limitDialog.getReturnValue() == JOptionPane.OK_OPTION) {

			// The design dialog is built on a separate thread so its progress monitor can appear
			// while it loads. The monitor is set to pop up at once (zero delays), starts at 1 of
			// 100, and is handed to the dialog constructor.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {

					final ProgressMonitor progressMonitor = new ProgressMonitor(
							getWindowGlueOwner(), ResImg.L_PLEASE_WAIT + "...",
							ResImg3D.MSG_SURGERY_INITIALIZING_SURGICAL_SPLINT_DIALOG, 0, 100);
					progressMonitor.setMillisToPopup(0);
					progressMonitor.setMillisToDecideToPopup(0);
					progressMonitor.setProgress(1);

					final SplintCreationDialog surgerySplintDialog = new SplintCreationDialog(
							getWindowGlueOwner(), progressMonitor, dim,
							ResImg3D.L_DESIGN_SURGICAL_SPLINT, true, surgeryContainer_,
							SurgeryUI.this, m_App.getImagingProxy(), upperModels, lowerModels,
							splint);

					Dimension dialogSize = surgerySplintDialog.getSize();
					surgerySplintDialog.setLocation(getXCornerForDialog(dialogSize),
							getYCornerForDialog(dialogSize));
					surgerySplintDialog.setAlwaysOnTop(true);
					surgerySplintDialog.setVisible(true);
				}
			});
			thread.start();
		}
	}

	/**
	 * Makes sure all segments are stored before fitting, then works out which jaws were operated.
	 * With exactly one upper and one lower model and fitting matrices for both, it offers virtual
	 * target occlusion; otherwise it opens the manual fitting dialog.
	 */
	private void launchFittingDialog() {
		// check if all segments exist in the DB, if not save the data now

		try {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			boolean areAllSegmentsInDB = surgeryContainer_.areAllSegmentsInDB(m_RootSegment, true);
			if (areAllSegmentsInDB == false) {
				RxLogWriter.LOG.debug("DEBUG: Save original data in DB before Fitting Dialog launch... ");
				surgeryContainer_.saveDataAndUpdateReferences();
				RxLogWriter.LOG.debug("DEBUG: Save original data in DB before Fitting Dialog launch... DONE");
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		} finally {
			this.setCursor(Cursor.getDefaultCursor());
		}

		// data position 1: upper jaw, 2: lower jaw
		LinkedList<CSurfaceOverlay> upperModels = surgeryContainer_
				.getJawDentalModels(1);
		LinkedList<CSurfaceOverlay> lowerModels = surgeryContainer_
				.getJawDentalModels(2);
		/*
		 * check if there are more segments than the root one, for upper and
		 * lower jaw
		 */
		boolean upperJawOperated = false;
		boolean lowerJawOperated = false;

		// A non-null segment returned by cephContainer_ marks that jaw as operated.
		if (cephContainer_.getSpecificSegment(4) != null) {
			upperJawOperated = true;
		}

		if (cephContainer_.getSpecificSegment(8) != null) {
			lowerJawOperated = true;
		}

		// 0: no operation, 1: both jaws, 2: upper jaw only, 3: lower jaw only
		int operationType = 0;

		// Example: lower jaw operated and upper not gives operationType 3; neither operated leaves
		// it at 0.
		if ((lowerJawOperated) && (upperJawOperated)) {
			operationType = 1;
		} else if ((lowerJawOperated) && (!upperJawOperated)) {
			operationType = 3;
		} else if ((!lowerJawOperated) && (upperJawOperated)) {
			operationType = 2;
		}

		boolean virtualTargetOcclusion = false;


		boolean bothFittingMatricesExists = false;
		// The virtual option needs exactly one model per jaw, and both parents need fitting
		// matrices: the lower parent is looked up with 2 and the upper with 1.
		if (upperModels.size() == 1 && lowerModels.size() == 1) {

			int upperParent = upperModels.getFirst().getSurfaceOverlay().getParentID();
			int lowerParent = lowerModels.getFirst().getSurfaceOverlay().getParentID();

			if (surgeryContainer_.getFittingMatrix(2,
					lowerParent) != null
					&& surgeryContainer_.getFittingMatrix(
							1, upperParent) != null) {
				bothFittingMatricesExists = true;
			}
		}
		// Fixed to false, so the branch that builds the target from the models and shows the
		// dialog is never taken.
		final boolean DEBUG_targetFromModels = false;

		if (upperModels != null && lowerModels != null && upperModels.size() == 1
				&& lowerModels.size() == 1 && bothFittingMatricesExists) {

			// ask the user whether to use the virtual occlusion or to
			// select and fit manually

			JRadioButton useVirtualOcclusion = new JRadioButton(
					ResImg3D.MSG_SURGERY_VIRTUAL_OCCLUSION);

			JRadioButton selectAndFitManually = new JRadioButton(
					ResImg3D.MSG_SURGERY_IMPORT_AND_FIT_MANUALLY);

			JLabel warning = new JLabel(ResImg3D.MSG_SURGERY_WARNING_VIRTUAL_OCCLUSION);
			warning.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
			JPanel warningPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			warningPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
			warningPanel.add(Box.createHorizontalStrut(25));
			warningPanel.add(warning);

			// Both radio buttons get the same dark styling and an 11.5 pt plain font, to match the
			// warning label.
			selectAndFitManually.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

			selectAndFitManually.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			selectAndFitManually.setForeground(LAFConstants.GREY0);
			selectAndFitManually.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));

			useVirtualOcclusion.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);

			useVirtualOcclusion.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			useVirtualOcclusion.setForeground(LAFConstants.GREY0);
			useVirtualOcclusion.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));

			ButtonGroup group = new ButtonGroup();
			group.add(useVirtualOcclusion);
			group.add(selectAndFitManually);

			// default is select and fit manually
			useVirtualOcclusion.setSelected(false);
			selectAndFitManually.setSelected(true);

			JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			panel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
			panel.add(selectAndFitManually);
			panel.add(Box.createVerticalStrut(15));
			panel.add(useVirtualOcclusion);
			panel.add(warningPanel);

			// If the dialog is closed without a button, the result is neither OK nor CANCEL, so
			// virtualTargetOcclusion stays false and the manual fitting dialog opens.
			int returnValue = JOptionPane.showConfirmDialog(getWindowGlueOwner(), panel,
					ResImg3D.L_SURGERY_SELECT_TARGET_OCCLUSION + ":",
					JOptionPane.OK_CANCEL_OPTION);

			if (returnValue == JOptionPane.CANCEL_OPTION) {
				return;
			} else if (returnValue == JOptionPane.OK_OPTION) {
				if (selectAndFitManually.isSelected()) {
					virtualTargetOcclusion = false;
				} else {
					virtualTargetOcclusion = true;
				}
			}

		}

		// On the virtual path the dialog is built but not shown; it applies the target occlusion
		// made from the virtual occlusion directly.
		if (virtualTargetOcclusion == true) {
			final SurgeryFittingDialog fittingDialog = new SurgeryFittingDialog(m_Img3DModule, this,
					getWindowGlueOwner(), ResImg3D.TIP_SURGERY_IMPORT_TARGET_OCCLUSION,
					operationType, surgeryContainer_, m_Controller, m_App.getImagingProxy(),
					upperModels, lowerModels, true, DEBUG_targetFromModels);
			if (DEBUG_targetFromModels) {
				fittingDialog.createTargetModelFromModels();
				fittingDialog.setAlwaysOnTop(true);
				Dimension dialogSize = fittingDialog.getSize();
				fittingDialog.setLocation(getXCornerForDialog(dialogSize),
						getYCornerForDialog(dialogSize));
				fittingDialog.setVisible(true);

			} else {
				fittingDialog.useTargetOcclusionCreatedFromVirtualOcclusion();
			}

		} else {

			// The manual path opens the fitting dialog on top, placed by its current size, for the
			// user to select and fit the models.
			final SurgeryFittingDialog fittingDialog = new SurgeryFittingDialog(m_Img3DModule, this,
					getWindowGlueOwner(), ResImg3D.TIP_SURGERY_IMPORT_TARGET_OCCLUSION,
					operationType, surgeryContainer_, m_Controller, m_App.getImagingProxy(),
					upperModels, lowerModels, false, false);

			fittingDialog.setAlwaysOnTop(true);
			Dimension dialogSize = fittingDialog.getSize();
			fittingDialog.setLocation(getXCornerForDialog(dialogSize),
					getYCornerForDialog(dialogSize));
			fittingDialog.setVisible(true);
		}
	}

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
	
	/**
	 * Removal is queued with invokeLater, so it runs on the Swing event thread after the current
	 * events finish; m_SurfacePanel must be non-null by then.
	 */
	public void closeCanvases() {
		SwingUtilities.invokeLater(new Runnable() { 
            public void run() {
                   m_SurfacePanel.removeCanvas();
            }
		});
	}
	
	/**
	 * Shows the ceph points and hides the root points; when an image opens, leaveSurgeryModule
	 * runs right after this and hides the ceph points again.
	 */
	private void resetSurgeryModule() {
		setVisibilityOfCephPoints(true);
		m_Controller.setShowRootPoints(false);
	}
	
	/**
	 * Copies the current toggle-button states into the renderer overlays, then regenerates the
	 * surface models and fires model changes so listeners see the new state; only the last overlay
	 * call passes true as its second argument.
	 */
	private void setSurgeryModule() {
		m_Controller.setShowRootPoints(false);
		m_RendererPanel.hideProfaces(true);
		m_RendererPanel.setShowRotationAxis(m_ShowRotationAxisButton.isSelected(),false);
		m_RendererPanel.setShowSurgicalPlanes(m_AutocutButton.isSelected(),false);
		m_RendererPanel.setShowSurgicalRotationCenter(m_MoveModeButton.isSelected(),true);
		m_RendererPanel.setShowMeasurementGrid(m_ShowGridButton.isSelected());
		m_Controller.getSurfaceController().updateSurfaceModels();
		
		m_Controller.fireModelChanges();
		
	}
	
	/**
	 * Autocut mode is closed before the overlays are switched off, and the slider and renderer
	 * values are pushed back before the view operations update.
	 */
	private void leaveSurgeryModule() {
		if(m_AutocutButton.isSelected()) {
			m_AutoCutPanel.closeAutoCutMode();
			m_AutocutButton.setSelected(false);
		}
		m_AddScrewButton.setSelected(false);
		updateRendSliderValues();
		updateRendValues();
		m_RendererPanel.updateViewOperations();
		m_Controller.setShowRootPoints(false);
		m_Controller.setShowCephPoints(false,true);
		m_RendererPanel.hideProfaces(false);
		m_RendererPanel.setShowRotationAxis(false,false);
		m_RendererPanel.setShowSurgicalPlanes(false,false);
		m_RendererPanel.setShowSurgicalRotationCenter(false,true);
		m_RendererPanel.setShowMeasurementGrid(false);
		m_Controller.getSurfaceController().updateSurfaceModels();
		
		m_Controller.fireModelChanges();
		
	}
	
	/**
	 * Puts the tools into a neutral state before a surgery tool is chosen: measuring is stopped,
	 * the trimming result is committed with onOK before its defaults are restored, autocut is
	 * closed and every tool button is deselected. Afterwards syrgerModeBtn, if non-null, takes
	 * setSelected; for example, resetSurgeryMode(m_ButtonTrim, true) clears all the tools and then
	 * reselects only the trim button. Zoom mode is switched on last.
	 */
	private void resetSurgeryMode(AbstractButton syrgerModeBtn, boolean setSelected) {
		m_CephMeasPanel.setVisible(false);
		m_ShowDentalModels.setEnabled(true);
		m_SurfacePanel.setLengthMeasuringMode(false);
		m_SurfacePanel.setAngleMeasuringMode(false);
		
		m_ButtonMeasureLength.setEnabled(true);
		m_ButtonMeasureAngle.setEnabled(true);
		m_ButtonResetMeasurements.setEnabled(true);


		if(m_TrimmingToolPanel.isVisible()) {
			m_TrimmingToolPanel.onOK();
			m_TrimmingToolPanel.setDefaults();
			m_TrimmingToolPanel.setVisible(false);
		}
		
		disableSegmentTreeSelectionListener();
		
		// The renderer goes back to surface segments before autocut is closed, and switching to
		// voxel rendering is disallowed first.
		setCorrectRenderingPanel(RendererPanelRT.SHOW_SURFACE_SEGMENTS);
		if(m_AutoCutPanel.isVisible()) {
			m_SurfacePanel.allowSwitchingToVoxelRendering(false);
			m_AutoCutPanel.closeAutoCutMode();
		}
		
		m_SpinnerPanel.setVisible(false);
		
		m_ButtonTrim.setSelected(false);
				
		m_AddCephPointButton.setSelected(false);

		m_MoveModeButton.setSelected(false);
		m_AutocutButton.setSelected(false);
		
		m_Controller.setAutoSelectEnabled(true);
		m_Controller.resetGUIMode(getUIKey());
		m_Controller.setDefaultEditState(getUIKey());
		m_RendererPanel.setShowSurgicalRotationCenter(false,false);
		if(null!=syrgerModeBtn)syrgerModeBtn.setSelected(setSelected);
		m_Controller.setZoomMode(getUIKey(), true);
	}
	
	/**
	 * 
	 * @param tool
	 * @return true if modules segmented jaws and upper and lower model exists
	 */
	private boolean checkIfInitIsDone(String tool) {
		// Both checks run before any early return, so the message can report each requirement;
		// with models present but jaws missing, the jaws line shows T_SURGERY_MISSING and the
		// models line shows T_SURGERY_EXISTS. The message dialog blocks until it is dismissed, and
		// then false is returned.
		boolean upperAndLowerModelsExists = checkIfUpperAndLowerModelsExists();
		boolean upperAndLowerJawsExists = checkIfUpperAndLowerJawsSegmented();
		
		
		if (upperAndLowerModelsExists && upperAndLowerJawsExists) return true;
		
		String segmentedJaws = (upperAndLowerJawsExists ? ResImg3D.T_SURGERY_EXISTS : ResImg3D.T_SURGERY_MISSING);
		String upperAndLowerModels = (upperAndLowerModelsExists ? ResImg3D.T_SURGERY_EXISTS : ResImg3D.T_SURGERY_MISSING);
		String message = ResImg3D.MSG_SURGERY_IN_ORDER_TO + " " + tool + " " + ResImg3D.MSG_SURGERY_MUST_HAVE + ": " + '\n' 
				+ "        - " + ResImg3D.MSG_SURGERY_SEGMENTED_JAWS + ": " + segmentedJaws + '\n'
				+ "        - " + ResImg3D.MSG_SURGERY_UPPER_AND_LOWER_MODELS + ": " + upperAndLowerModels + '\n'
				+ '\n' + ResImg3D.MSG_SURGERY_PLEASE_RETURN + ".";
		JOptionPane.showMessageDialog(getWindowGlueOwner(), message, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
		return false;
	}
	
	/**
	 * Scans every surface overlay found below m_RootSegment and counts only type 4 overlays that
	 * neither belong to the root nor are post-op models. The result is true only when both data
	 * positions have been seen; their order and any duplicates make no difference.
	 */
	private boolean checkIfUpperAndLowerModelsExists() {
		boolean upperModelExists = false;
		boolean lowerModelExists = false;
		
		HashMap<CSurfaceOverlay, CBoneSegment> surfaceOverlays = m_ImageController.fetchCSurfaceOverlaysRecursively(m_RootSegment);
		if (surfaceOverlays.keySet() != null && surfaceOverlays.keySet().size() > 0) {
			for(CSurfaceOverlay cso: surfaceOverlays.keySet()) {
				if (cso.getType() == 4 && !cso.belongsToRoot() && !cso.isPostOpDentalModel()) {
						// Lookup for upper (1) and lower (2) dental models
						if (cso.getDataPosition() == 1) {
							upperModelExists = true;
						} else if (cso.getDataPosition() == 2) {
							lowerModelExists = true;
						}
				}
			}
		}
		
		if (upperModelExists == true && lowerModelExists == true) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True only when the container returns a segment for both id 2 and id 7.
	 */
	private boolean checkIfUpperAndLowerJawsSegmented() {
		
		CBoneSegment upperJaw = cephContainer_.getSpecificSegment(2);
		CBoneSegment lowerJaw = cephContainer_.getSpecificSegment(7);

		if (upperJaw != null && lowerJaw != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Each child segment that has no CRxMatrix4d gets a new identity segment matrix. A child that
	 * has matrices refreshes its own listeners only when refreshRoot is false; when it is true,
	 * only the root refreshes, and it does so at the end.
	 */
	private void reloadSegmentListeners(boolean refreshRoot) {
		if (m_RootSegment == null) {
			RxLogWriter.LOG.error("Could not reload listeners, main segment missing (initialization in progress?)");
			return;
		}
		ArrayList<CBoneSegment> childSegments = m_RootSegment.getChildSegments(true);
		if (childSegments != null) {
			for(CBoneSegment segment: m_RootSegment.getChildSegments(true)) {
				boolean segmentMatrixFound = false;
				if(segment.getCRxMatrices() != null) { 
					// The loop only records that the matrix list is non-empty.
					for (CRxMatrix4d mat: segment.getCRxMatrices()) {
						segmentMatrixFound = true;
					}
				} 
				if (!segmentMatrixFound) {
					Matrix4d matInJ3D = new Matrix4d();
					matInJ3D.setIdentity();
					segment.setSegmentMatrix(matInJ3D);
				} else {
					if (!refreshRoot) segment.refreshListeners();
				}
			}
		}
		if (refreshRoot) m_RootSegment.refreshListeners();
	}
	

	// image changed
	public void imageChangePerformed(ImageChangeEvent event) {
		// Each event id is handled by its own branch, and ids not listed here are ignored.
		int id = event.getID();
		if(id == 1) {
			updateViews();
		}
		else if (id == 4) {
			// Id 4 stores the current view of orientation 0 as a type 14 cube view, which
			// setStoredValues later looks for when restoring.
			CView3d view = m_Orientations[0].getView(this);
			view.setViewName("");
			view.setViewType(14);

			// This UI's attributes come first, and the view's own attributes are appended when
			// they are non-null.
			LinkedList<ViewAttrib> attributes = this.getViewAttributes(view.getViewID(), true);
			LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
			if (crossAttribs != null) {
				attributes.addAll(crossAttribs);
			}
			view.setViewAttributes(attributes);
			m_ImageController.addVoxelCubeView(0, view, 14);
		}
 		else if(id == 3) {
 			// Id 3 clears: the surface panel is reset, the panels are closed, the controller and
 			// surgery data for the cube are cleared, and m_RootSegment is set to null last.
 			try {
 				clearImageInProgress = true;
 				
 				if (m_SurfacePanel != null) m_SurfacePanel.resetImage();
 				
 				int cubeId = event.getCubeId();
 				closeAllPanels();
 				m_Controller.clearData(this.getUIKey(), cubeId);
 				surgeryContainer_.resetData();
 				// The head orientation planes are read here, before cephContainer_.resetData runs
 				// on the next line.
 				m_RendererPanel.resetHeadOrientationPlanes(cephContainer_.getHorizontalHeadOrientationPlane(), cephContainer_.getVerticalHeadOrientationPlane());
 				cephContainer_.resetData();
 				m_MoveModeButton.setSelected(false);
 				m_SpinnerPanel.setVisible(false);
 				m_SpinnerPanel.resetData();
 		
 				m_RootSegment = null;
 			} finally {
 				clearImageInProgress = false;
 			}
		}
		else if (id == 2){
			try 
			{
				// Id 2 opens the cube; downsampling is forced on and the checkbox is set to match
				// the container.
				openImageInProgress = true;
				int cubeId = event.getCubeId();
				setImageVisible(cubeId);
				
				surgeryContainer_.setDownSampling(true);
				downSamplingCheckBox_.setSelected(true);
				
				cephContainer_.setHeadOrientationToImageController();
				
				// Local setting 506 defaults to 0; only the value 1 turns on rotation around the
				// cross.
				int rotateAroundCross = m_ImageController.getLocalSettingsValue(506, 0);
				m_Controller.rotateAroundCross(rotateAroundCross==1);
				
				openDefaultPanels();
				if (id == 2) {
					// Resetting and then leaving the module returns the overlays and buttons to
					// their out-of-module state after an image opens.
					resetSurgeryModule();
					leaveSurgeryModule();
				}
				
			} finally {
				openImageInProgress = false;
			}
		}
		else if (id == 6) {
			// Integer division by 16 truncates: a window of 4000 and one of 4015 both become 250.
			int window = m_ImageController.getWindowValue()/16;
			int level = m_ImageController.getLevelValue()/16;
			
			setWindow(window);
			setLevel(level);
			setSharpen(m_ImageController.getSharpen());
			m_Controller.lookupTableChanged(this.getUIKey());
		}
		else if (id == 21) {
			// Id 21: the camera parameters are reinitialized only once the surface panel is
			// initialized; then the head planes, slice plane transforms, rotation axis,
			// osteotomies and 3D view are refreshed.
			if (m_SurfacePanel.isInitialized())	m_SurfacePanel.initCameraParamsDental();
			m_RendererPanel.resetHeadOrientationPlanes(cephContainer_.getHorizontalHeadOrientationPlane(), cephContainer_.getVerticalHeadOrientationPlane());
			m_RendererPanel.updateSurgerySlicePlanesTransform(m_RootSegment);
			updateMandibleRotationAxis();
			m_AutoCutPanel.resetOsteotomies();
			reset3DView();
			
		}
		else if (id == 23) {	
			updateMandibleRotationAxis();
		} 
		else if (id == 5) {
			m_SurgeryCenterPanel.resetCursor();
		}
	}
	
	public JSlider getRendThresholdSlider() {
		 return m_RendThresholdSlider;
	}
	
	public void updateMandibleRotationAxisFromAnatomicLandmarks() {
		// The axis is bound to cephContainer_ when it is first created, and the landmarks are
		// fetched again on every call so the axis follows their current positions.
		if (mandibleRotationAxis_ == null) {
			mandibleRotationAxis_ = new RotationAxis(cephContainer_);
		}
		AnatomicLandmark left_condyle = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT);
		AnatomicLandmark right_condyle = m_Controller.getLandmarkOfType(AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT);
		
		mandibleRotationAxis_.updateRotationAxis(left_condyle, right_condyle);
	}
	
	public void updateMandibleRotationAxis() {
		updateMandibleRotationAxisFromAnatomicLandmarks();
		// The axis branch group is added after recomputing; when the axis is not enabled, its
		// button is deselected and disabled, so it never stays selected for a disabled axis.
		m_RendererPanel.addRotationAxis(mandibleRotationAxis_.getBranchGroup());
		if (!mandibleRotationAxis_.isEnabled()) {
			m_ShowRotationAxisButton.setSelected(false);
			m_ShowRotationAxisButton.setEnabled(false);
		} else {
			m_ShowRotationAxisButton
					.setEnabled(true);
		}
	}
	
	// action mode changed
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		// The base class handles the event first, and then the ids below are checked one by one.
		super.actionModeChangePerformed(event);

		int id = event.getID();
		boolean on = event.on();

		if(id == 46) {
			restorePanels();
		}
		
		// switch between surface and voxel rendering
		if(id == 111) {
			// Id 111 with on false switches to voxel rendering and passes the slider threshold to
			// cube 0 and to the renderer. With on true, surface models are rebuilt only when the
			// slider is not being dragged. The brightness slider is enabled only in voxel mode.
			int thress = m_RendThresholdSlider.getValue();
			int viewMode = RendererPanelRT.SHOW_SURFACE_SEGMENTS;
			if(!on) {
				viewMode = RendererPanelRT.SHOW_VOXEL_SEGMENTS;
				m_ImageController.setRendThreshold(0, thress);
				m_RendererPanel.setThreshold(thress, true);
			}
			else if(!m_RendThresholdSlider.getValueIsAdjusting()) {
				m_RootSegment.resetSurfacePresentationRecursively();
				resetSegmentSurfaceModels(true, true);
			}
			enableRendBrightnessSlider(!on);
			setCorrectRenderingPanel(viewMode);
		}
		
		if(id == 70) {
			// Id 70 takes a snapshot from the surface panel only; if it returns null, nothing is
			// stored.
			ArrayList<BufferedImage> print2DSnapshots = new ArrayList<BufferedImage>();
			
			BufferedImage snapshot = m_SurfacePanel.onSnapshot();
			if(null != snapshot) {
				print2DSnapshots.add(snapshot);
			}
			
			if(print2DSnapshots.size()<=0) {
				return;
			}
			
			
			storeSnapshot(print2DSnapshots.get(0));
			
			print2DSnapshots = null;
		}
	}
	
	public void setSizes() {
	    // Uses the module's maximum size as if the panel had been resized to it.
	    Dimension dim = m_Img3DModule.getMaxSize();
	    componentResized(dim);
	}
	
	public void componentResized(Dimension size) {
		m_CenterPanelWidth = size.width;
		m_CenterPanelHeight = size.height;
		// The slice panels are laid out again from the current sagittal, coronal and axial
		// toggles; the FIFO is then capped at the new height and the object browser reopened, but
		// only if the FIFO exists.
		restorePanels(m_ShowSagittalButton.isSelected(),m_ShowCoronalButton.isSelected(),m_ShowAxialButton.isSelected());	
		if(m_PanelFiFo != null) {
			m_PanelFiFo.setMaxSize(m_CenterPanelHeight);
			openObjectBrowserPanel();
		}
	}

	public void openDefaultPanels() {
		// Opens FIFO slots 0 to 6 in order.
		m_PanelFiFo.open(0);
		m_PanelFiFo.open(1);
		m_PanelFiFo.open(2);
		m_PanelFiFo.open(3);
		m_PanelFiFo.open(4);
		m_PanelFiFo.open(5);
		m_PanelFiFo.open(6);
	}
	
	protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
		ArrayList<Integer> panelIds = new ArrayList<Integer>();
		
		return panelIds;
	}
	
    public void setVisible(final boolean aFlag)
    {
        super.setVisible(aFlag);
    }
    
	public void resetView() {
		// Generation is off while the view is reset, and it is turned back on at the end only when
		// this UI is selected and an image is available.
		m_Controller.setGenerationState(getUIKey(), false);
		m_Orientations[0].resetView(true);
		m_Orientations[0].cubeTurned(true);
		reset3DView();
		m_ShowDentalModels.setSelected(false);
		setViewAccordingToLandmark(null);
		m_ImageController.setDefaultLevels();
		
		m_Controller.setDefaultView(this.getUIKey());
		
		// The default thickness and distance are applied to each of the SX, SY and SZ slice keys.
		setDefaultThicknessValues("SX");
		setDefaultThicknessValues("SY");
		setDefaultThicknessValues("SZ");
		setDefaultDistanceValues("SX");
		setDefaultDistanceValues("SY");
		setDefaultDistanceValues("SZ");
		
		m_Controller.setZoomMode(this.getUIKey(), true);
		m_ButtonZoom.setSelected(true);
		
		m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
		// Ray tracing zoom is fixed at 0.5 before the raytracing view is updated.
		m_RendererPanel.m_RayTracingPanel.setZoom(0.5);
		m_RendererPanel.updateRaytracing();
		m_Controller.resetCephAnalysisModels();
		cephContainer_.updateCephPointRelatedObjects(null);
	}

	public void updatePlaneColors(PlaneModel selectedPlane) {
		m_AutoCutPanel.updatePlaneColors(selectedPlane);
	}
	
	public CImage getCurrentImage() {
		return m_ImageController.getCImage();
	}
	
	protected void setImageVisible()
	{
		this.setImageVisible(0);
	}

	public void setImageVisible(int cubeId)
	{
		// The flag stays set on every path, including the early returns, and is cleared in
		// finally.
		setImageInProgress = true;
		try 
		{
			// Only cube ids of 0 or below continue; for example, an id of 1 returns at once.
			if(cubeId>0) return;
			if(!m_ImageController.imageAvailable(cubeId)) 
				return;
			
			
			// A null result only logs a debug message, and m_RootSegment is left null.
			m_RootSegment =  surgeryContainer_.loadSurgeryData(cubeId, m_Img3DModule.getPatient() );
			if(m_RootSegment != null) {
				updateRendThresholdSlider(surgeryContainer_.getThreshold(),1);

				// The ray tracing panel listens only on the root, while cephContainer_ and the
				// slice panels are registered on the root and on every child found recursively.
				m_RootSegment.addListenerPanel(m_RendererPanel.m_RayTracingPanel);
				m_RootSegment.addListenerObject(this.cephContainer_);
				addSlicePanelsToSegmentChangeListener(m_RootSegment);
				ArrayList<CBoneSegment> childSegments = m_RootSegment
						.getChildSegmentsRecursively(true);
				for (CBoneSegment s : childSegments) {
					s.addListenerObject(this.cephContainer_);
					addSlicePanelsToSegmentChangeListener(s);
				}
					


				double pixelSize = m_ImageController.getCImage().getPixelSize_mm();
				// m_PixelSize is updated only when the image reports a positive pixel size that
				// differs from it.
				if(pixelSize > 0)
				{
					int index = m_ImageController.getThickness()-1;
					if(pixelSize!=m_PixelSize) {
						m_PixelSize = pixelSize;
						
					}
				}
				
				m_Controller.setGenerationState(getUIKey(), false);
				
				// Data counts as new when the root's image id is below 1, or when it has child
				// segments but no image group of type 2.
				boolean isNewData = false;
				if (m_RootSegment.getImageID() < 1) {
					isNewData = true;
				}
				else if (m_RootSegment.hasSegmentChilds() && m_RootSegment.getFirstImageGroupByType(2) == null) {
					isNewData = true;
				}
				
				if (segmentTreePanel_ == null) segmentTreePanel_ = new SegmentTreePanel(this, surgeryContainer_, m_Controller, m_RendererPanel);
				segmentTreePanel_.initSegmentTree();
				m_SegmentTree = segmentTreePanel_.getSegmentTree();
				segmentTreePanel_.loadSubSegmentsToRenderingRecursively(m_RootSegment);
				// The controller is reset before setStoredValues restores the view, and generation
				// is re-enabled under the same condition as in resetView.
				m_Controller.resetData(getUIKey());
				setStoredValues();
				m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
				// New data is prepared for saving and its listeners are reloaded, with the root
				// refreshing them, before the segments are moved to their initial position.
				if (isNewData) {
					prepareSave();
					reloadSegmentListeners(true);
				}
				setSegmentsToInitialPosition();
				
			}
			else RxLogWriter.LOG.debug("No surgery data to init");
		}
		finally
		{
			setImageInProgress = false;
		}
	}
	
	public void setSegmentColorRecursively(CBoneSegment segment) {
		// Colors only the given segment through the controller; a null segment is ignored.
		if(segment==null) return;
		m_Controller.setBoneSegmentColor(segment);
	}
	
	public void setDefaultEditState() {
		m_Controller.setDefaultEditState(getUIKey());
	}
	
    public void updateViews()
    {
    	cephObjectBrowsers_.updateCephPointObjectBrowser();
    }
    
    public void setStoredValues() {
    	// The first type 14 view, the one written by the id 4 branch, is applied to orientation 0;
    	// if there is none or the list is null, resetView supplies the defaults.
    	boolean useDefaults = true;
    	LinkedList<CView3d> views = m_ImageController.getViews(true);
    	if(views != null) {
    		for(CView3d view: views) {
    			if(view.getViewType() == 14) {
    				setView(0, view, false, true);
    				useDefaults = false;
    				break;
    			}
    		}
    	}
    	
    	if(useDefaults) {
    		resetView();
    	}

    }
    
    public ActionController getController() {
    	return m_Controller;
    }

    public void lookupTableChanged()
    {
    	m_Controller.lookupTableChanged(this.getUIKey());
    }
    
    public int getHelpCode()
    {
        return 500;
    }
    
	public void onResetOrientation() {
		// we need no orientation function here
	}
	
    protected void setPrintablePanels() {
        
        //add panels to module
    	m_ViewSaveDlg.setActionController(m_Controller);
        // The renderer panel is added as a single printable group only when it is non-null;
        // setupDialog always runs afterwards.
        if(m_RendererPanel != null) {
            IPrintablePanel[] panelR = {m_RendererPanel};
            m_ViewSaveDlg.addPanelGroup(panelR, 1, false, false, true, true);
        }
        m_ViewSaveDlg.setupDialog();
    }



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
  
  

  /**
   * Relies on the inherited threshold and transparency sliders and labels already existing; it
   * styles them, attaches their listeners and stacks the slider row above the render-button row.
   */
  protected JPanel createRendCntlPanel()
  {
    m_Threshold_panel = PanelFactory.createSliderPanel("d_threshold_up.png", m_RendThresholdSlider, m_RendThresholdLabel);
    JPanel transparency_panel = PanelFactory.createSliderPanel("d_adjust_overlay.png", m_VolumeTransparencySlider, m_VolumeTransparencyLabel);


    m_RendThresholdSlider.setOpaque(false);

    // Pinning preferred and maximum size to the minimum size fixes the label width, so the layout
    // does not shift as the number of digits changes.
    m_RendThresholdLabel.setPreferredSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));
    m_RendThresholdLabel.setMaximumSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));

    m_RendThresholdSlider.setToolTipText(ResImg3D.TIP_SET_3D_REND_CUTOFF);
    UsageTrackingTools.registerSlider(m_RendThresholdSlider, "ResImg3D.TIP_SET_3D_REND_CUTOFF");

    m_RendThresholdLabel.setFont(PanelFactory.m_SmallFont);
    m_RendThresholdLabel.setForeground(LAFConstants.GREY0);

    // Stored in a field rather than added anonymously so that updateRendThresholdSlider can remove
    // it and add it back.
    m_RendThresholdSliderChangeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        int thress = m_RendThresholdSlider.getValue();

        m_RendThresholdLabel.setText(Integer.toString(thress));
        JSlider source = (JSlider) e.getSource();
        // The label updates on every change. In surface view the costly rebuild of both jaws waits
        // until the thumb is released (getValueIsAdjusting is false). In voxel view every
        // intermediate value goes to the controller and renderer live. Any other view value only
        // updates the label.
        if(currentView_ == RendererPanelRT.SHOW_SURFACE_SEGMENTS)
        {
          if (!source.getValueIsAdjusting())
          {
            updateSegmentSurfacePresentations(true, true);
          }
        }
        else if(currentView_ == RendererPanelRT.SHOW_VOXEL_SEGMENTS)
        {
          m_ImageController.setRendThreshold(0, thress);
          m_RendererPanel.setThreshold(thress, true);
        }
      }
    };
    m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);
    
    // Transparency slider ---

    m_VolumeTransparencySlider.setOpaque(false);

    m_VolumeTransparencyLabel.setPreferredSize(new Dimension(m_VolumeTransparencyLabel.getMinimumSize()));
    m_VolumeTransparencyLabel.setMaximumSize(new Dimension(m_VolumeTransparencyLabel.getMinimumSize()));

    m_VolumeTransparencySlider.setToolTipText(ResImg3D.TIP_SURGERY_ADJUST_VOLUME_TRANSPARENCY);
    UsageTrackingTools.registerSlider(m_VolumeTransparencySlider, "ResImg3D.TIP_SURGERY_ADJUST_VOLUME_TRANSPARENCY");

    m_VolumeTransparencyLabel.setFont(PanelFactory.m_SmallFont);
    m_VolumeTransparencyLabel.setForeground(LAFConstants.GREY0);
    
    // Starts the slider and its label at 0. The maximum is left as the slider already had it.
    m_VolumeTransparencySlider.setMinimum(0);
    m_VolumeTransparencySlider.setValue(0);
    m_VolumeTransparencyLabel.setText(Integer.toString(m_VolumeTransparencySlider.getValue()));

    m_VolumeTransparencySliderChangeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        int transparency = m_VolumeTransparencySlider.getValue();

        m_VolumeTransparencyLabel.setText(Integer.toString(transparency));
        
        // The slider value is scaled by 1/100 before it is applied, so 35 becomes 0.35f. Only
        // overlay models flagged as bone segments are updated; the other models keep their
        // transparency.
        HashMap<Integer, SurfaceOverlayModel> soms = m_Controller.getSurfaceOverlayModels();
        for (SurfaceOverlayModel som : soms.values())
        {
          if(som.isBoneSegment())
          {
            som.updateTransparency((float) (transparency / 100.0));
          }
        }
     
      }
    };
    m_VolumeTransparencySlider.addChangeListener(m_VolumeTransparencySliderChangeListener);
    
    // Places the two slider panels next to each other with a 6-pixel-wide rigid area between them.
    // An 8-pixel vertical strut then separates this row from the render buttons.
    JPanel panel = PanelFactory.createEmptyPanel(1);
    panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    panel.setOpaque(false);
    panel.setAlignmentX(Component.CENTER_ALIGNMENT);

    panel.add(m_Threshold_panel);
    panel.add(Box.createRigidArea(new Dimension(6, 0)));
    panel.add(transparency_panel);

    JPanel rendcontrols = PanelFactory.createEmptyPanel(1);
    rendcontrols.setAlignmentX(Component.CENTER_ALIGNMENT);
    rendcontrols.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    rendcontrols.setOpaque(false);

    rendcontrols.add(panel);

    JPanel rendButtonPanel = createRendButtonPanel();

    rendcontrols.add(Box.createVerticalStrut(8));
    rendcontrols.add(rendButtonPanel);

    rendButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

    return rendcontrols;
  }
  
  /**
   * Goes through setValue with the listener attached, so this takes the same path as a user drag.
   * Programmatic changes never report adjusting, so in surface view the rebuild runs at once.
   * Setting an unchanged value fires nothing.
   */
  public void setThresholdSliderValue(int thress)
  {
	  m_RendThresholdSlider.setValue(thress);
  }
  
  /**
   * Each checkbox starts from the flag stored in surgeryContainer_. Down-sampling writes the flag
   * back and rebuilds the surfaces of both jaws. The two drawing options are passed to the
   * controller with the "SU" tag instead of being written to the container here.
   */
  private JPanel createSurfaceQualityControlPanel()
  {
    downSamplingCheckBox_ = new JCheckBox("Down sample segment surface");
    downSamplingCheckBox_.setSelected(surgeryContainer_.getDownSampling());
    downSamplingCheckBox_.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        JCheckBox cb = (JCheckBox) ae.getSource();
        surgeryContainer_.setDownSampling(cb.isSelected());
        updateSegmentSurfacePresentations(true, true);
      }
    });

    showSegmentSurfaceCheckBox_ = new JCheckBox("Draw segment surface"); 
    showSegmentSurfaceCheckBox_.setSelected(
        surgeryContainer_.getDrawSegmentSurfacesOnSlices());
    showSegmentSurfaceCheckBox_.addActionListener(
        new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent ae)
          {
            JCheckBox cb = (JCheckBox) ae.getSource();
            m_Controller.setDrawSegmentSurfacesOnSlices(cb.isSelected(),
                "SU");
          }
        });
    
    showSegmentVoxelsCheckBox_ = new JCheckBox("Draw segment voxels"); 
    showSegmentVoxelsCheckBox_.setSelected(
        surgeryContainer_.getDrawSegmentVoxelsOnSlices());
    showSegmentVoxelsCheckBox_.addActionListener(
        new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent ae)
          {
            JCheckBox cb = (JCheckBox) ae.getSource();
            m_Controller.setDrawSegmentVoxelsOnSlices(cb.isSelected(),
                "SU");
          }
        });
    

    JPanel downSamplingPanel = createChechBoxPanel(downSamplingCheckBox_);
    JPanel showSurfacesPanel = createChechBoxPanel(showSegmentSurfaceCheckBox_);
    JPanel showVoxelsPanel = createChechBoxPanel(showSegmentVoxelsCheckBox_);
    // setSelected fires no ActionEvent, so syncing the boxes again after they are wrapped in
    // panels triggers no rebuild and no controller call.
    downSamplingCheckBox_.setSelected(surgeryContainer_.getDownSampling());
    showSegmentSurfaceCheckBox_.setSelected(
        surgeryContainer_.getDrawSegmentSurfacesOnSlices());
    showSegmentVoxelsCheckBox_.setSelected(
        surgeryContainer_.getDrawSegmentVoxelsOnSlices());

    JPanel panel = PanelFactory.createEmptyPanel(1);
    panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    panel.setOpaque(false);
    panel.setAlignmentX(Component.CENTER_ALIGNMENT);
    panel.add(downSamplingPanel);
    panel.add(showSurfacesPanel);
    panel.add(showVoxelsPanel);
    return panel;
  }
  
  /**
   * Runs synchronously under a wait cursor. Surface presentations are reset recursively from
   * m_RootSegment before the surface models are rebuilt, so the rebuild starts from fresh
   * presentations with the requested trim flags. m_RootSegment must be set before this is called.
   */
  public void updateSegmentSurfacePresentations(boolean applyTrimToMaxilla,
      boolean applyTrimToMandible)
  {
    // applies/removes down sampling and updates surfaces
    m_ControlPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    m_RootSegment.resetSurfacePresentationRecursively();
    resetSegmentSurfaceModels(applyTrimToMaxilla, applyTrimToMandible);
    m_ControlPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * The box is styled for the dark look and feel. It sits behind a 16-pixel indent, and the
   * panel's size, preferred, maximum and minimum size are all set to m_ControlPanelWidth by 23, so
   * the layout can neither stretch nor shrink the row.
   */
  protected JPanel createChechBoxPanel(JCheckBox cb)
  {
    cb.setForeground(LAFConstants.GREY0);
    cb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    cb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
    cb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
    cb.setEnabled(true);

    Dimension d = new Dimension(m_ControlPanelWidth, 23);

    JPanel panel = PanelFactory.createEmptyPanel(0);
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    panel.add(Box.createHorizontalStrut(16));
    panel.add(cb);
    panel.setSize(d);
    panel.setPreferredSize(d);
    panel.setMaximumSize(d);
    panel.setMinimumSize(d);

    return panel;
  }
  
  
   
  // handle brightness slider ---
  public void enableRendBrightnessSlider(boolean enabled)
  {
    m_RendBrightnessSlider.setEnabled(enabled);
    m_RendBrightnessLabel.setEnabled(enabled);
  }

  public int getRendThreshold()
  {
    return m_RendThresholdSlider.getValue();
  }
  
  /**
   * Uses the same 1/100 scaling as the transparency listener, so a slider value of 50 gives 0.5f.
   */
  public float getVolumeTransparency()
  {
    int transparency = m_VolumeTransparencySlider.getValue();
    
    return (float) (transparency / 100.0);
  }

  
  /**
   * The container loads the step state first, then the ceph analysis rows and the move spinners
   * refresh so they show the loaded values. Any exception is logged and swallowed, and the cursor
   * is restored in the finally block even on failure.
   */
  public void loadOperationStepStateToCurrentData(CImage cim)
  {
    try
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      surgeryContainer_.loadOperationStepStateToCurrentData(cim);

      cephContainer_.updateAnalysisRowPanels();
      m_SpinnerPanel.updateValues();
    }
    catch (Exception e)
    {
    	RxLogWriter.LOG.catching(e);
    }
    finally
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  public void enableSplintButton(boolean value)
  {
    splintDialogEnabled_ = value;
  }
  
  /**
   * Clears the operation-step toggles in the browsers and also switches the splint flag off.
   */
  public void untoggleOperationStepElements()
  {
    surgeryObjectBrowsers_.untoggleOperationStepElements();
    enableSplintButton(false);
  }
  
  public void updateOperationStepObjectBrowser()
  {
    surgeryObjectBrowsers_.updateOperationStepObjectBrowser(isMandibleRotationAxisEnabled());
  }
  
  @Override
  public void keyPressed(int keyCode, boolean shiftDown, boolean isAltDown)
  {
    if(isAltDown && 
        (m_RendererPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.CUTTING_PLANE_SELECTION_MODE ||
        m_RendererPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.MEASURE))
    {
      m_RendererPanel.changePickedPointPair(isAltDown);
    }
    
    if(keyCode == KeyEvent.VK_ENTER && !m_Controller.getAutoSelectEnabled() && m_AddCephPointButton.isSelected())
    {
      int currentConfiguration = m_Controller.getCurrentLandmarkConfiguration();
      cephObjectBrowsers_.trySelectNextUndefinedLandmark(currentConfiguration, true);
      cephObjectBrowsers_.updateCephPointObjectBrowser();
    }
  }

  @Override
  public void keyReleased(int keyCode)
  {
    if(keyCode == KeyEvent.VK_ALT &&
        (m_RendererPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.CUTTING_PLANE_SELECTION_MODE ||
        m_RendererPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.MEASURE))
    {
      m_RendererPanel.changePickedPointPair(false);
    }
  }
  
    
  /**
   * segmentTreePanel_ starts as null, so this must not be called before the tree panel has been
   * assigned.
   */
  public TreeTransferHandler getTreeTransferHandler()
  {
    return segmentTreePanel_.getTreeTransferHandler();
  }

  public JPanel getSurgeryToolsPanel()
  {
    return m_SurgeryToolsPanel;
  }
  
  @Override
  protected int getRenderingToolbarSubID()
  {
    return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_RENDERER;
  }
  
  @Override
  public void hideSubmodule()
  {
    m_windowGlue.getJFrame().setVisible(false);
  }
  
  /**
   * hideSubmodule always hides the glued frame, but it is shown again only outside voxel view. In
   * voxel view it stays hidden.
   */
  @Override
  public void showSubmodule()
  {
    boolean setSurfacePanelVisible = currentView_ != RendererPanelRT.SHOW_VOXEL_SEGMENTS;
    if(setSurfacePanelVisible)
    {
      m_windowGlue.getJFrame().setVisible(true);
    }
  }
  
  @Override
  protected List<AbstractButton> getAdditionalRendButtons()
  {
    return Collections.emptyList();
  }
  
  
  /**
   * Selects the button first and then applies the overlay, so the button and the overlay state
   * agree when this is called from code. setSelected fires no ActionEvent, so the overlay is
   * applied only once.
   */
  public void onToggleOverlayButton(boolean value)
  {
    m_ButtonShowOLns.setSelected(value);
    onToggleOverlay(value);
  }
  @Override
  public void setAddCephPointMode(AbstractButton b)
  {
    if(!b.isSelected())
    {
      setViewAccordingToLandmark(null);
    }
    
    resetSurgeryMode(b, b.isSelected());
    m_Controller.setCephPointMeasureMode(getUIKey(), b.isSelected());
    m_Controller.setUserDefinedLandmarkAddingEnabled(this.cephContainer_.getSelectedAnalysis() == "Orthognathic Surgery");
    m_Controller.setAutoSelectEnabled(!b.isSelected());
        
        
    if(b.isSelected())
    {
      // Entering the mode disables the measurement buttons, shows the ceph points and starts from
      // a clean landmark selection. It also returns the segments to the stored initial position
      // and clears the operation-step toggles before the measurement panel appears.
      m_ButtonMeasureLength.setEnabled( false);
      m_ButtonMeasureAngle.setEnabled( false );
      m_ButtonResetMeasurements.setEnabled( false );
     
      setVisibilityOfCephPoints(true);
      // The configuration is set to -1 and then read back through the getter, so deselecting and
      // picking the next landmark use whatever the controller stores for that value.
      m_Controller.setCurrentLandmarkConfiguration(-1);
      m_Controller.deselectAllLandmarks(m_Controller.getCurrentLandmarkConfiguration());
      cephObjectBrowsers_.trySelectNextUndefinedLandmark(
          m_Controller.getCurrentLandmarkConfiguration(), true);
      cephObjectBrowsers_.updateCephPointObjectBrowser();

      updateCephPanelSize();
      
      setSegmentsToInitialPosition();
      untoggleOperationStepElements();
     
      m_CephMeasPanel.setVisible(true);
    }
    else
    {
    	// Leaving the mode sets the rendering view, turns off the XYZ plane button and the surgery
    	// slice planes, and restores the slice layout. Each showSlicePanel key is followed by the
    	// matching toggle button: SX with sagittal, SY with coronal, SZ with axial. That way the
    	// buttons show that SX and SZ are visible and SY is hidden.
    	updateRenderingPanelAccordingToLandmark(-90.0, 0.0);
    	
    	m_ButtonXYZPlane.setSelected(false);
      m_RendererPanel.onShowSurgerySlicePlanes(false, false, false);
      
      m_SurgeryCenterPanel.showSlicePanel("SX", true);
      m_ShowSagittalButton.setSelected(true);
      m_SurgeryCenterPanel.showSlicePanel("SY", false);
      m_ShowCoronalButton.setSelected(false);
      m_SurgeryCenterPanel.showSlicePanel("SZ", true);
      m_ShowAxialButton.setSelected(true);
    }
    
  }

  @Override
  public void moveAnatomicLandmarksToCorrectSegment()
  {
    surgeryContainer_.moveAnatomicLandmarksToCorrectSegment();
  }
  
  @Override
  public void setVisibilityOfCephPoints(boolean value)
  {
    m_Controller.setShowCephPoints(value, true);
    m_ShowCephPointsButton.setSelected(value);
  }
  

  @Override
  public boolean canChangeModule()
  {
    // The superclass veto is checked first. With auto-cut selected, the module change is refused
    // only while a cut is running.
    if(!super.canChangeModule())
    {
      return false;
    }
    if(m_AutocutButton.isSelected())
    {
      // If cutting is in progress, user shouldn't change the module
      return !m_AutoCutPanel.isCuttingInProgress();
    }
    else
    {
      return true;
    }
  }
  
  
  /**
   * The listener is detached so that this update neither pushes a threshold to the renderer nor
   * rebuilds surfaces. It is added back afterwards so that later user drags still work. The label
   * text is taken from thress directly.
   */
  public void updateRendThresholdSlider(int thress, int minimumValue)
  {
    m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
    m_RendThresholdSlider.setValue(thress);
    m_RendThresholdSlider.setMinimum(minimumValue);
    m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener); 
    m_RendThresholdLabel.setText(Integer.toString(thress));
  }
 
  /**
   * Uses the operation-step image stored under index 6. If there is none, nothing changes.
   * Otherwise it becomes the selected step and its state is loaded into the current data.
   */
  private void setSegmentsToInitialPosition()
  {
    CImage initialPositionOpStepCImage = surgeryContainer_.getOpStepCImage(6);
    if(initialPositionOpStepCImage != null)
    {
    	RxLogWriter.LOG.info("Setting bone segments to initial position");
      surgeryContainer_.setSelectedOpStepCImage(initialPositionOpStepCImage);
      loadOperationStepStateToCurrentData(initialPositionOpStepCImage);
    }
  }
  
  /**
   * Always returns null; the snapshot reaches the 2D viewer through process2DImage on a worker
   * thread. A null image is logged and skipped. Any earlier generation thread is joined first, so
   * only one runs at a time, and an interruption during the wait is ignored.
   */
  public LinkedList<CDecodedImage> storeSnapshot(final BufferedImage buffImage)
  {
    if (buffImage == null)
    {
      RxLogWriter.LOG.debug("SurgeryUI:onSnapshot:null image");
      return null;
    }

    if ((m_GeneratePrintImages != null) && (m_GeneratePrintImages.isAlive()))
    {
      try
      {
        m_GeneratePrintImages.join();
      }
      catch (InterruptedException e1)
      {
      }
    }
    
    m_GeneratePrintImages = new Thread(new Runnable()
    {
      public void run()
      {
        m_PrintedCDimages = new LinkedList<CDecodedImage>();
        // A blank CImage acts as the template. Its info is copied and given ID 0 plus fixed type
        // and subtype values, and its attributes and params are carried over to the new image.
        CImage image = new CImage(new ImageInfo(), null);

        ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
       
        imageInfo.setImageID(0);
        imageInfo.setImageType(4);
        imageInfo.setImageSubType(2);
        
        
        double scale = m_SurfacePanel.getCanvas().getScaleFor2DSnapshot();
        // The canvas scale is truncated by the cast, so a scale of 2.7 gives a pixel size of 2.
        imageInfo.setPixelSize((int)scale);


        CImage cimage = new CImage(imageInfo, null);
        LinkedList<ImageAttrib> attribs = image.cloneAttributes();
        cimage.setAttributes(attribs);

        // Two attributes on the cloned list are overwritten by key. The first gets the template
        // image's ID, and the other gets a fixed value.
        cimage.replaceAttribute(8, image.getImageInfo().getImageID());
        cimage.replaceAttribute(190, 13);

        LinkedList<ImageParam> params = image.getImageParams();
        cimage.setImageParams(params);

        /*
         * New image in 2d viewer...
         */
        CDecodedImage cdimage = new CDecodedImage(cimage);
        cdimage.setImage(buffImage);

        // Snapshots with zero width or height are dropped without reaching the 2D module. In both
        // branches m_PrintedCDimages is reset to null afterwards.
        if (buffImage.getHeight() > 0 && buffImage.getWidth() > 0 && cdimage != null)
        {
          m_PrintedCDimages.add(cdimage);
          m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, true, false);
          m_PrintedCDimages = null;
        }
        else
        {
          m_PrintedCDimages = null;
        }
      }
    });
    m_GeneratePrintImages.start();

    // Counts from 10 up to 99 in 100 ms sleeps, so it runs at most 89 steps, about 8.9 seconds. It
    // stops early once the generation thread is gone or no longer alive.
    Thread progress = new Thread(new Runnable()
    {
      public void run()
      {
        int progress = 10;
        try
        {
          while (progress != 99)
          {
            Thread.sleep(100);
            progress++;
            if ((m_GeneratePrintImages == null) || !m_GeneratePrintImages.isAlive())
            {
              break;
            }
          }
          if (m_GeneratePrintImages != null && !m_GeneratePrintImages.isAlive())
          {
            return;
          }
          return;
        }
        catch (Exception e)
        {
        }
      }
    });
    progress.start();
    return null;
  }
}
