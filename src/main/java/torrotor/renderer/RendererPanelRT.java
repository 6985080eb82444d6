/*
 * Builds a Swing panel that shows a ray-traced 3D view of the current volume with a vertical
 * control bar on its right. The constructor takes orientations from the image controller and the
 * surgery and ceph object sets from the given cube renderer. It then creates a RayTracingPanel
 * that shares that renderer and sets its preview behaviour from a local setting. The bar buttons
 * are wired to anonymous actions: the tools button opens a rendering-options dialog placed beside
 * it, four view buttons call setView on the ray-tracing panel, and a vertical slider drives
 * quickSliceVolume. The class declares the slice, action-mode, module, annotation, image and model
 * change listener interfaces.
 */
package torrotor.renderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.ceph.CephContainer;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.segmentation.JawSegmentationController;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import ralradex.types.CLocalSettings;

public class RendererPanelRT extends JPanel implements IPrintablePanel,
		SliceChangeListener, ActionModeChangeListener, ModuleChangeListener, AnnotationChangeListener,
		ImageChangeListener, ModelChangeListener {
	// ---------------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------------
	private CrossCubeOrientation m_ExpOrientation;
	/**
	 * These orientation fields hold only the first element of the matching array from the image
	 * controller, so each array must have at least one entry when the panel is built.
	 */
	private CrossCubeOrientation m_SurgeryOrientation;
	private CrossCubeOrientation m_CephOrientation;
	private CubeOrientation      m_PanOrientation;
	/**
	 * Unlike the single orientations above, the compare orientations are kept as the whole array
	 * the image controller returned.
	 */
	private CrossCubeOrientation[] m_SuperimposeOrientations;
	private CubeRenderer    m_CubeRenderer;
	private Surgery3DObjects surgeryObjects_;
	private Ceph3DObjects cephObjects_;
	/**
	 * Public, so other code can reach the ray-tracing view directly; the view buttons and the
	 * slider in this class all act through it.
	 */
	public  RayTracingPanel m_RayTracingPanel;
	private JPanel m_BarPanel;
	private JPanel m_QuickshotMaximizeRestorePanel;
	private JPanel m_BigIconButtonPanel;
	/**
	 * Holds the rendering-options dialog most recently opened from the tools action. The hierarchy
	 * listener uses it to hide the dialog, and the tools action checks it so a second copy never
	 * opens while one is showing.
	 */
	private RxDialog m_OpsDialog;
	protected Img3DModule      m_3DModule;                  // reference back to 3D Module
	protected ImageController  m_ImageController;
	protected ActionController m_ActionController;
	protected JawSegmentationController segmentationController_;
	protected CephContainer    m_CephContainer;

	/**
	 * Vertical slider whose value is passed straight to quickSliceVolume. It is left at the
	 * JSlider default range and start value, which are 0 to 100 starting at 50.
	 */
	private JSlider m_Crop3DviewSlider;
	private ChangeListener m_Crop3DviewSliderListener; 

	// ---------------------------------------------------------------------------------
	// BarPanel Buttons
	// ---------------------------------------------------------------------------------
	JButton m_ButtonToolsBigIcon = null;
	JPanel m_CanvasPanel;
	JButton m_ButtonMaximize;
	JButton m_ButtonRestore;
	JButton m_ButtonQuickshot;
	JButton m_ButtonTools;
	JButton m_ButtonControlSwing;
	JButton m_ButtonControlObject;
	JButton m_ButtonControlWorld;
	JButton m_ButtonControlCamera;
	JButton m_ButtonFront;
	JButton m_ButtonLeft;
	JButton m_ButtonRight;
	JButton m_ButtonUp;
	AbstractAction actionFrontView_;
	AbstractAction actionLeftView_;
	AbstractAction actionRightView_;
	AbstractAction actionBottomView_;
	AbstractAction rendOptionAction_;
	HierarchyListener hierarchyListener_;

	// ---------------------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------------------
	public RendererPanelRT(Img3DModule img3DModule, ImageController imageController,
			ActionController actionController, CubeRenderer cubeRenderer, boolean createImplantControls,
			boolean addBarPanel) {
		super();

		m_ImageController = imageController;
		// With a null action controller, the ceph container and segmentation controller stay null.
		// The image controller, by contrast, is dereferenced at once below, so it must not be
		// null.
		if (actionController != null) {
			m_ActionController = actionController;
			m_CephContainer = m_ActionController.getCephContainer();
			segmentationController_ = m_ActionController.getSegmentationController();
		}
		m_3DModule = img3DModule;

		CrossCubeOrientation[] expOrientations = m_ImageController.getExplorerOrientations();
		CrossCubeOrientation[] surgeryOrientations = m_ImageController.getSurgeryOrientations();
		CrossCubeOrientation[] cephOrientations = m_ImageController.getCephOrientations();
		CubeOrientation[] panOrientations = m_ImageController.getPanoramicOrientations();
		m_SuperimposeOrientations = m_ImageController.getCompareOrientations();

		m_ExpOrientation = expOrientations[0];
		m_SurgeryOrientation = surgeryOrientations[0];
		m_CephOrientation = cephOrientations[0];
		m_PanOrientation = panOrientations[0];

		m_CubeRenderer = cubeRenderer;
		surgeryObjects_ = m_CubeRenderer.getSurgeryObjects();
		cephObjects_ = m_CubeRenderer.getCephObjects();

		// The flag is passed inverted, so a panel built with implant controls gives the
		// ray-tracing panel false here.
		m_RayTracingPanel = new RayTracingPanel(imageController, m_CubeRenderer, !createImplantControls, this);

		m_RayTracingPanel.setLayout(new BorderLayout());

		m_RayTracingPanel.setInstanceId("RenderPanelRT");

		// The divisor defaults to 3 in preview mode and 2 otherwise. A stored quality of 0
		// overrides both: it turns preview off and forces the divisor to 1. For example, with
		// m_UsePreview true and quality 0 the result is m_DoPreview false and m_Divisor 1. With
		// any nonzero quality it is m_DoPreview true and m_Divisor 3.
		m_RayTracingPanel.m_Divisor = Img3DModule.m_UsePreview ? 3 : 2;			
		m_RayTracingPanel.m_RendQual = CLocalSettings.getIntVal(13);
		if (m_RayTracingPanel.m_RendQual == 0) {
			m_RayTracingPanel.m_DoPreview = false;
			m_RayTracingPanel.m_Divisor = 1;
		} else
			m_RayTracingPanel.m_DoPreview = true;

		setLayout(new BorderLayout());

		setBackground(Color.BLACK);

		// The canvas fills the centre of this panel's BorderLayout and is black, matching the
		// panel background set just above.
		m_CanvasPanel = PanelFactory.createEmptyPanel(0);
		m_CanvasPanel.setBackground(Color.BLACK);
		m_CanvasPanel.setLayout(new BorderLayout());

		m_BarPanel = PanelFactory.createEmptyPanel(1);
		m_BarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_BarPanel.setOpaque(false);

		m_ButtonMaximize = UITools.createButton(null,
				ResUI.loadIcon("i_expand_primary.png"),
				ResUI.loadIcon("i_expand_selected.png"),
				ResUI.loadIcon("i_expand_selected.png"), ResImg.TIP_IMAGE_MAXIMIZE,
				"ResImg.TIP_IMAGE_MAXIMIZE", true);
		UsageTrackingTools.register(m_ButtonMaximize, "ResImg.TIP_IMAGE_MAXIMIZE", "RendererPanelRT");

		m_ButtonRestore = UITools.createButton(null,
				ResUI.loadIcon("i_decrease_primary.png"),
				ResUI.loadIcon("i_decrease_selected.png"),
				ResUI.loadIcon("i_decrease_selected.png"), ResImg.TIP_IMAGE_RESTORE,
				"ResImg.TIP_IMAGE_RESTORE", true);
		UsageTrackingTools.register(m_ButtonRestore, "ResImg.TIP_IMAGE_RESTORE", "RendererPanelRT");

		m_ButtonTools = UITools.createButton(null,
				ResUI.loadIcon("i_browser_settings_primary.png"),
				ResUI.loadIcon("i_browser_settings_selected.png"),
				ResUI.loadIcon("i_browser_settings_selected.png"),
				ResImg3D.L_SET_RENDERING_OPTIONS,
				"ResImg3D.L_SET_RENDERING_OPTIONS", true);
		UsageTrackingTools.register(m_ButtonTools, "ResImg3D.L_SET_RENDERING_OPTIONS", "RendererPanelRT");

		m_ButtonQuickshot = UITools.createButton(null,
				ResUI.loadIcon("i_camera_primary.png"),
				ResUI.loadIcon("i_camera_selected.png"),
				ResUI.loadIcon("i_camera_selected.png"), ResImg3D.TIP_QUICKSHOT,
				"ResImg3D.TIP_QUICKSHOT", true);
		UsageTrackingTools.register(m_ButtonQuickshot, "ResImg3D.TIP_QUICKSHOT", "RendererPanelRT");

		m_ButtonControlSwing = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Swing Control", "Swing Control", true);
		UsageTrackingTools.register(m_ButtonControlSwing,  "Swing Control", "RendererPanelRT");

		m_ButtonControlObject = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Object Control",
				"Object Control", true);
		UsageTrackingTools.register(m_ButtonControlObject,  "Object Control", "RendererPanelRT");

		m_ButtonControlWorld = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "World Control",
				"World Control", true);
		UsageTrackingTools.register(m_ButtonControlWorld,  "World Control", "RendererPanelRT");

		m_ButtonControlCamera = UITools.createButton(null, ResImg.loadIcon("i_show_ip_toolbar_16.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
				ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), "Camera Control",
				"Camera Control", true);
		UsageTrackingTools.register(m_ButtonControlCamera, "Camera Control", "RendererPanelRT");

		m_ButtonLeft = UITools.createButton(null, ResImg.loadIcon("i_view_left_16.png"),
				ResImg.loadIcon("i_view_left_16_s.png"),
				ResImg.loadIcon("i_view_left_16_s.png"), ResImg3D.TIP_VIEW_LEFT,
				"ResImg3D.TIP_VIEW_LEFT", true);
		UsageTrackingTools.register(m_ButtonLeft, "ResImg3D.TIP_VIEW_LEFT", "RendererPanelRT");

		m_ButtonFront = UITools.createButton(null, ResImg.loadIcon("i_view_front_16.png"),
				ResImg.loadIcon("i_view_front_16_s.png"),
				ResImg.loadIcon("i_view_front_16_s.png"), ResImg3D.TIP_VIEW_FRONT,
				"ResImg3D.TIP_VIEW_FRONT", true);
		UsageTrackingTools.register(m_ButtonFront, "ResImg3D.TIP_VIEW_FRONT", "RendererPanelRT");

		m_ButtonRight = UITools.createButton(null, ResImg.loadIcon("i_view_right_16.png"),
				ResImg.loadIcon("i_view_right_16_s.png"),
				ResImg.loadIcon("i_view_right_16_s.png"), ResImg3D.TIP_VIEW_RIGHT,
				"ResImg3D.TIP_VIEW_RIGHT", true);
		UsageTrackingTools.register(m_ButtonRight, "ResImg3D.TIP_VIEW_RIGHT", "RendererPanelRT");

		m_ButtonUp = UITools.createButton(null, ResImg.loadIcon("i_view_up_16.png"),
				ResImg.loadIcon("i_view_up_16_s.png"),
				ResImg.loadIcon("i_view_up_16_s.png"), ResImg3D.TIP_VIEW_BOTTOM,
				"ResImg3D.TIP_VIEW_BOTTOM", true);
		UsageTrackingTools.register(m_ButtonUp, "ResImg3D.TIP_VIEW_BOTTOM");

		// The bar buttons are made non-opaque and given a black background so they blend into the
		// black bar panel behind them.
		m_ButtonMaximize.setOpaque(false);
		m_ButtonRestore.setOpaque(false);
		m_ButtonQuickshot.setOpaque(false);
		m_ButtonTools.setOpaque(false);
		m_ButtonControlSwing.setOpaque(false);
		m_ButtonControlObject.setOpaque(false);
		m_ButtonControlWorld.setOpaque(false);
		m_ButtonControlCamera.setOpaque(false);
		m_ButtonFront.setOpaque(false);
		m_ButtonLeft.setOpaque(false);
		m_ButtonRight.setOpaque(false);
		m_ButtonUp.setOpaque(false);

		// The restore and maximize buttons come first, then an 8-pixel strut, the quickshot button
		// and another strut. This group is added to the bar below, before the tools and
		// view-button groups.
		m_QuickshotMaximizeRestorePanel = PanelFactory.createEmptyPanel(1);
		m_QuickshotMaximizeRestorePanel.add(m_ButtonRestore);
		m_QuickshotMaximizeRestorePanel.add(m_ButtonMaximize);
		m_QuickshotMaximizeRestorePanel.add(Box.createVerticalStrut(8));
		m_QuickshotMaximizeRestorePanel.add(m_ButtonQuickshot);
		m_QuickshotMaximizeRestorePanel.add(Box.createVerticalStrut(8));
		m_QuickshotMaximizeRestorePanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		m_QuickshotMaximizeRestorePanel.setBackground(Color.BLACK);
		m_QuickshotMaximizeRestorePanel.setOpaque(false);
		// Built after the small buttons exist. The tools action later checks whether this big-icon
		// panel is in a hierarchy to decide which tools button to anchor the dialog to.
		m_BigIconButtonPanel = createBigIconPanel();

		m_ButtonRestore.setBackground(Color.BLACK);
		m_ButtonMaximize.setBackground(Color.BLACK);
		m_ButtonTools.setBackground(Color.BLACK);
		m_ButtonControlSwing.setBackground(Color.BLACK);
		m_ButtonControlObject.setBackground(Color.BLACK);
		m_ButtonControlWorld.setBackground(Color.BLACK);
		m_ButtonControlCamera.setBackground(Color.BLACK);
		m_ButtonLeft.setBackground(Color.BLACK);
		m_ButtonFront.setBackground(Color.BLACK);
		m_ButtonRight.setBackground(Color.BLACK);
		m_ButtonUp.setBackground(Color.BLACK);

		// Called before the tools action is attached, so setRendOptions runs once at construction
		// before any dialog can be opened.
		setRendOptions();
		rendOptionAction_ = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clicking tools while the dialog is already showing does nothing. Otherwise a new
				// RendOptions dialog replaces the stored reference.
				if ((m_OpsDialog != null) && m_OpsDialog.isShowing())
					return;
				m_OpsDialog = new RendOptions(m_3DModule.m_App, RendererPanelRT.this, m_ImageController,
						m_3DModule.getCurrentUI());
				if (m_OpsDialog != null) {
					Point t = getLocationOnScreen();
					// place the dialog left of whichever tools button is currently shown
					Point p = null;
					if (m_BarPanel.getParent() != null)
						p = m_ButtonTools.getLocationOnScreen();
					if (m_BigIconButtonPanel.getParent() != null)
						p = m_ButtonToolsBigIcon.getLocationOnScreen();
					if (p != null) {
						// Shifts the dialog left by its own width so its right edge lines up with
						// the button's left edge. Its top is then set so it is vertically centred
						// on this panel. For example, with this panel at screen y 100 and height
						// 600 and a 400-high dialog, y becomes 100 + (600 - 400) / 2 = 200.
						p.x -= m_OpsDialog.getWidth();
						p.y = t.y + (getHeight() - m_OpsDialog.getHeight()) / 2;
						m_OpsDialog.setLocation(p);
						// The dialog is made non-focusable before it is shown.
						m_OpsDialog.setFocusable(false);
						m_OpsDialog.setVisible(true);
					}
				}
			}
		};
		m_ButtonTools.addActionListener(rendOptionAction_);
		// Any change in the tools button's showing state, whether it appears or disappears, hides
		// the open dialog. This keeps the dialog from staying on screen when the panel it belongs
		// to is hidden or moved between containers.
		hierarchyListener_ = new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				long flags = e.getChangeFlags();
				// The flags are a bit mask, so SHOWING_CHANGED is tested with a mask even when
				// other hierarchy flags arrive in the same event.
				if (((flags & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED)
						&& (m_OpsDialog != null))
					m_OpsDialog.setVisible(false);
			}
		};
		m_ButtonTools.addHierarchyListener(hierarchyListener_);

		// The four view actions differ only in the first two setView arguments; all pass -1.0 as
		// the third. Front and bottom share -90 as the first value and differ only in the second,
		// 0 versus 90. Left uses 0 and right uses -180 as the first value.
		actionFrontView_ = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_RayTracingPanel.setView(-90.0d, 0.0d, -1.0d);
			}
		};
		m_ButtonFront.addActionListener(actionFrontView_);

		actionLeftView_ = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_RayTracingPanel.setView(0.0d, 0.0d, -1.0d);
			}
		};
		m_ButtonLeft.addActionListener(actionLeftView_);

		actionRightView_ = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_RayTracingPanel.setView(-180.0d, 0.0d, -1.0d);
			}
		};
		m_ButtonRight.addActionListener(actionRightView_);

		actionBottomView_ = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_RayTracingPanel.setView(-90.0d, 90.0d, -1.0d);
			}
		};
		m_ButtonUp.addActionListener(actionBottomView_);

		// The bar is filled top to bottom: a 16-pixel strut, the restore/maximize/quickshot group,
		// the tools button, an 8-pixel strut, the four view buttons, then the slider and a final
		// strut.
		m_BarPanel.add(Box.createVerticalStrut(16));
		m_BarPanel.add(m_QuickshotMaximizeRestorePanel);

		JPanel panel2 = PanelFactory.createEmptyPanel(1);
		panel2.add(m_ButtonTools);
		panel2.setOpaque(false);
		m_BarPanel.add(panel2);

		m_BarPanel.setBackground(Color.BLACK);

		JPanel panel3 = PanelFactory.createEmptyPanel(1);
		panel3.add(m_ButtonLeft);
		panel3.add(Box.createVerticalStrut(8));

		panel3.add(m_ButtonFront);
		panel3.add(Box.createVerticalStrut(8));
		panel3.add(m_ButtonRight);
		panel3.add(Box.createVerticalStrut(8));

		panel3.add(m_ButtonUp);

		panel3.setOpaque(false);
		m_BarPanel.add(Box.createVerticalStrut(8));
		m_BarPanel.add(panel3);

		m_BarPanel.setBackground(Color.BLACK);

		m_Crop3DviewSlider = new JSlider();
		// The slider is vertical and inverted, so its minimum sits at the top.
		m_Crop3DviewSlider.setInverted(true);
		m_Crop3DviewSlider.setOrientation(JSlider.VERTICAL);
		m_Crop3DviewSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_Crop3DviewSlider.setBackground(Color.BLACK);
		m_Crop3DviewSlider.setToolTipText(ResImg3D.L_QUICK_SLICE);
		m_Crop3DviewSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_Crop3DviewSlider.setAlignmentY(Component.TOP_ALIGNMENT);
		m_BarPanel.add(m_Crop3DviewSlider);
		m_BarPanel.add(Box.createVerticalStrut(8));

		// Every change, including the ones during a drag, is sent to quickSliceVolume. The
		// adjusting flag passed along is true while the user is still dragging and false once the
		// value settles.
		m_Crop3DviewSliderListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = m_Crop3DviewSlider.getValue();
				// The second argument is always false from this slider.
				m_RayTracingPanel.quickSliceVolume(value, false, m_Crop3DviewSlider.getValueIsAdjusting());
			}
		};

		m_Crop3DviewSlider.addChangeListener(m_Crop3DviewSliderListener);    	

		// Each wheel notch moves the value by exactly one, whatever the wheel amount. Scrolling
		// down (positive rotation) increases the value and scrolling up decreases it, and a zero
		// rotation leaves it unchanged. The change goes through setValue, so it reaches
		// quickSliceVolume via the change listener above.
		m_Crop3DviewSlider.addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				int value = m_Crop3DviewSlider.getValue();
				if (mwe.getWheelRotation() > 0)
					value+=1;
				else if (mwe.getWheelRotation() < 0)
					value-=1;
				// A step that would leave the slider range is dropped rather than clamped. At the
				// maximum of 100, for example, a further downward notch gives 101 and nothing
				// happens.
				if (value>=m_Crop3DviewSlider.getMinimum() && value<=m_Crop3DviewSlider.getMaximum())
					m_Crop3DviewSlider.setValue( value );
			}
		});

		add(m_CanvasPanel, BorderLayout.CENTER);
		// The control bar is attached only when requested. Without it the buttons and slider still
		// exist and are wired, but they are not visible in this panel.
		if (addBarPanel)
			add(m_BarPanel, BorderLayout.EAST);
	}

}
