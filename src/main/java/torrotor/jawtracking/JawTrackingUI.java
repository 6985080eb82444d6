/*
 * The jaw tracking screen of the 3D module: the segmented upper and lower jaw of the volume in a
 * 3D view (JTCanvas3D), where the lower jaw moves by the poses of a recorded jaw motion. Recordings
 * are made with the tracker through the JawTrackingController, listed, played back and deleted. A
 * user coordinate system can be placed and turned in the view; in measure mode picked points give
 * coordinates (in that system when it is shown) and distances. A clip plane through the centre of
 * interest can cut the jaws along the viewing direction.
 */
package torrotor.jawtracking;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.LineArray;
import javax.media.j3d.Locale;
import javax.media.j3d.ModelClip;
import javax.media.j3d.Node;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PointLight;
import javax.media.j3d.Raster;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.segmentation.JawSegmentationController;
import torrotor.tools.CoordinateSystem;
import torrotor.ui.AbstractUI;
import torrotor.ui.SlicePanel;

import cyrerex.LAFConstants;
import cyrerex.borders.RoundedBorder;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.types.Record;
import sellemex.types.SurfaceModel;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.melmetra.ViewAttrib;

/**
 * Shows the segmented upper and lower jaw in a 3D scene and moves the lower jaw by the poses of a
 * jaw motion recording, either live while the tracker records or when a stored recording is played
 * back. Recording runs on a worker thread that reads frames from the tracker (or from the
 * controller's simulation) into a Record and posts each pose and camera image to the Swing thread.
 * Playback is a Swing timer that advances the time slider, whose change listener looks up the
 * frame for that time. Picked points in measure mode feed coordinate and distance readouts, and a
 * clip plane through the centre of interest follows every camera move. The controller must be
 * initialized through initialize() before jaws and recordings appear.
 */
public class JawTrackingUI extends AbstractUI implements ModuleChangeListener, ModelChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Indices of the three collapsible groups in the panel FIFO; they match the order in which
	 * createControlPanel adds the groups.
	 */
	private static final int FIFO_RECORDING = 0;
	private static final int FIFO_RECORDS = 1;
	private static final int FIFO_MEASURE = 2;
	/** Size of the tracking camera preview drawn in the lower left corner of the view. */
	private static final int RASTER_W = 160, RASTER_H = 120;
	/**
	 * Both the playback timer period and the amount of recording time the slider advances per
	 * tick, so playback runs at roughly the recorded speed.
	 */
	private static final int PLAYBACK_STEP_MS = 40;

	/** Child 0: the user coordinate system, child 1: the measurement lines. */
	public Switch m_MeasCoordinateSwitch;
	/** The coordinate system the user places; coordinates are read in it while it is shown. */
	public CoordinateSystem m_UserCoordinateSystem;

	/**
	 * Owns the tracker, the calibration and the stored recordings; every recording action goes
	 * through it.
	 */
	private final JawTrackingController m_JTController;
	private JTCanvas3D m_Canvas;
	private TransformGroup m_ViewTG;
	private View m_View;
	private BranchGroup m_JawGroup;
	/**
	 * Rebuilt by each updateJaws call; setLowerJawPose always writes to the most recent one.
	 */
	private TransformGroup m_LowerJawTG;
	private BranchGroup m_MeasureLines;
	/**
	 * Only plane 0 of this clip node is ever set or enabled; its scope is limited to the jaw
	 * group, so the coordinate system, measure lines and camera preview are never cut.
	 */
	private ModelClip m_Clip;
	private Raster m_CameraRaster;

	private final DefaultListModel<Record> m_RecordModel = new DefaultListModel<Record>();
	private JList<Record> m_RecordList;
	private JSlider m_TimeSlider;
	private JLabel m_InfoLabel;
	private JToggleButton m_RecordButton;
	private JToggleButton m_PlayButton;
	private JToggleButton m_CoordinateButton;
	private JToggleButton m_MeasureButton;
	private JToggleButton m_ClipButton;
	private Timer m_PlayTimer;

	/**
	 * Volatile because the recording thread polls it in its loop while the Swing thread clears it
	 * in stopRecording.
	 */
	private volatile boolean m_Recording = false;
	/**
	 * The recording being filled by the worker thread; null when no recording runs.
	 */
	private Record m_CurrentRecording;
	/**
	 * Holds at most one point between picks, since the list is cleared as soon as a second point
	 * closes a distance.
	 */
	private final ArrayList<Point3d> m_MeasurePoints = new ArrayList<Point3d>();
	/**
	 * True while a clip update is posted to the Swing thread but has not run yet, so bursts of
	 * camera moves cause only one update.
	 */
	private boolean m_ClipUpdateRequested = false;
	/**
	 * Set by initialize(); image-change events of cube 0 rebuild the jaws only after it.
	 */
	private boolean m_Initialized = false;

	public JawTrackingUI(Frame owner, boolean enableRenderer, RendererPanelRT rendererPanel, Img3DModule module, ImageController imageController,
			ActionController actionController, JawTrackingController jawTrackingController) {
		super(owner, imageController.getExplorerOrientations(), enableRenderer, rendererPanel, module, imageController, actionController);
		m_JTController = jawTrackingController;
		// The FIFO must exist before createGUI, because addGroup registers every group in it.
		m_PanelFiFo = new PanelFiFo(true);
		createGUI();
		// Registered only after the GUI exists, because the model-change handlers use the record
		// list and the jaw group.
		m_Controller.addJawTrackingModelChangeListener(this);
		m_Selected = false;
	}

	/** Loads the recordings, measurements and jaw meshes and shows them. */
	public void initialize() {
		// The controller is initialized first so that the recordings and the segmentation it loads
		// are ready for the two updates that follow.
		m_JTController.initialize();
		m_Initialized = true;
		updateJaws();
		updateRecords();
	}

	/** @return the surface scan shown with the jaws (e.g. a face scan), null when there is none */
	public CImage getCurrentScan() {
		// Returns null instead of failing when no surface controller is present.
		return m_Controller.getSurfaceController() != null ? m_Controller.getSurfaceController().getCurrentScan() : null;
	}

	// ------------------------------------------------------------------ GUI

	private void createGUI() {
		setLayout(new BorderLayout());
		setBackground(Color.BLACK);
		// A failure to build the 3D view (for example no 3D support) is logged and the rest of the
		// screen is still built; m_Canvas may then be null, which several methods check.
		try {
			createCanvas();
			add(m_Canvas, BorderLayout.CENTER);
		} catch (Throwable t) {
			RxLogWriter.LOG.error("JawTrackingUI: no 3D view", t);
		}
		m_InfoLabel = new JLabel(" ");
		m_InfoLabel.setForeground(Color.WHITE);
		m_InfoLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		JPanel south = new JPanel(new BorderLayout());
		south.setBackground(Color.BLACK);
		// Starts with range 0..0; selectRecord sets the maximum to the last frame time of the
		// selected recording.
		m_TimeSlider = new JSlider(0, 0, 0);
		// Fires for user drags and for timer steps alike, so both go through the same frame
		// lookup.
		m_TimeSlider.addChangeListener(e -> showFrameAt(m_TimeSlider.getValue()));
		south.add(m_TimeSlider, BorderLayout.CENTER);
		south.add(m_InfoLabel, BorderLayout.SOUTH);
		add(south, BorderLayout.SOUTH);
		m_PlayTimer = new Timer(PLAYBACK_STEP_MS, e -> {
			int t = m_TimeSlider.getValue() + PLAYBACK_STEP_MS;
			// Wraps to the start after the end. Example: max 1000, value 980 gives 1020, which is
			// past the end, so playback restarts at 0.
			m_TimeSlider.setValue(t > m_TimeSlider.getMaximum() ? 0 : t);
		});
		createControlPanel();
	}

	private void createCanvas() {
		VirtualUniverse universe = new VirtualUniverse();
		Locale locale = new Locale(universe);
		// Uses the first screen device with a configuration fit for 3D rendering.
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0]
				.getBestConfiguration(new GraphicsConfigTemplate3D());
		m_Canvas = new JTCanvas3D(gc);
		m_Canvas.setUI(this);
		m_Canvas.setPreferredSize(new Dimension(600, 600));
		m_View = new View();
		ViewPlatform vp = new ViewPlatform();
		m_View.setPhysicalBody(new PhysicalBody());
		m_View.setPhysicalEnvironment(new PhysicalEnvironment());
		m_View.attachViewPlatform(vp);
		m_View.addCanvas3D(m_Canvas);
		// A large back clip distance keeps the jaws visible when the camera is placed far away by
		// resetView.
		m_View.setBackClipDistance(5000);
		m_ViewTG = new TransformGroup();
		// Transform capabilities have to be set before the branch graph becomes live below, or the
		// camera could not be moved later.
		m_ViewTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_ViewTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_ViewTG.addChild(vp);
		BranchGroup viewRoot = new BranchGroup();
		viewRoot.addChild(m_ViewTG);

		BranchGroup scene = new BranchGroup();
		BoundingSphere everywhere = new BoundingSphere(new Point3d(), Double.MAX_VALUE);
		Background bg = new Background(new Color3f(0f, 0f, 0f));
		bg.setApplicationBounds(everywhere);
		scene.addChild(bg);
		PointLight light = addStandardLightingForSurfaceModels(scene);
		m_JawGroup = new BranchGroup();
		// Child capabilities allow updateJaws to remove and add jaw branches while the scene is
		// live.
		m_JawGroup.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_JawGroup.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_JawGroup.setCapability(Group.ALLOW_CHILDREN_READ);
		scene.addChild(m_JawGroup);
		m_Clip = new ModelClip();
		m_Clip.setCapability(ModelClip.ALLOW_PLANE_WRITE);
		m_Clip.setCapability(ModelClip.ALLOW_ENABLE_WRITE);
		// All six planes start disabled; addClipPlaneUpdateRequest turns on plane 0 only when the
		// clip button is selected.
		m_Clip.setEnables(new boolean[] { false, false, false, false, false, false });
		m_Clip.setInfluencingBounds(everywhere);
		m_Clip.addScope(m_JawGroup);
		scene.addChild(m_Clip);

		m_MeasCoordinateSwitch = new Switch(Switch.CHILD_MASK);
		m_MeasCoordinateSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_MeasCoordinateSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_UserCoordinateSystem = new CoordinateSystem(m_View, m_Canvas, m_ViewTG, 60.0, 60.0, true);
		m_MeasCoordinateSwitch.addChild(m_UserCoordinateSystem.getCoordinateSystemBranchGroup());
		m_MeasureLines = new BranchGroup();
		m_MeasureLines.setCapability(Group.ALLOW_CHILDREN_EXTEND);
		m_MeasureLines.setCapability(Group.ALLOW_CHILDREN_WRITE);
		m_MeasCoordinateSwitch.addChild(m_MeasureLines);
		// Bit 1 shows the measure lines and bit 0 (the user coordinate system) stays off until the
		// coordinate button is pressed.
		java.util.BitSet mask = new java.util.BitSet(2);
		mask.set(1);
		m_MeasCoordinateSwitch.setChildMask(mask);
		scene.addChild(m_MeasCoordinateSwitch);

		ImageComponent2D rasterImage = new ImageComponent2D(ImageComponent.FORMAT_RGB,
				new BufferedImage(RASTER_W, RASTER_H, BufferedImage.TYPE_INT_RGB));
		rasterImage.setCapability(ImageComponent.ALLOW_IMAGE_WRITE);
		m_CameraRaster = new Raster(new Point3f(), Raster.RASTER_COLOR, 0, 0, RASTER_W, RASTER_H, rasterImage, null);
		m_CameraRaster.setCapability(Raster.ALLOW_POSITION_WRITE);
		m_CameraRaster.setCapability(Raster.ALLOW_IMAGE_READ);
		Shape3D rasterShape = new Shape3D(m_CameraRaster);
		scene.addChild(rasterShape);

		// Attached last, after all capabilities are set, because capabilities cannot be added to
		// nodes once they are live.
		locale.addBranchGraph(viewRoot);
		locale.addBranchGraph(scene);
		// Hands lighting, background, view and camera transform to the canvas, which handles
		// navigation and picking.
		m_Canvas.setUniverse(light, bg, m_View, locale, m_ViewTG);
	}

	private void addGroup(final int index, String label, final JPanel body) {
		JPanel labelPanel = getExpandLabelPanel(label, true);
		labelPanel.addMouseListener(new MouseAdapter() {
			// Clicking the group label toggles its body: open groups are closed through the FIFO
			// and closed ones opened.
			public void mousePressed(MouseEvent me) {
				if (body.isVisible()) {
					m_PanelFiFo.close(index);
				} else {
					m_PanelFiFo.open(index);
				}
			}
		});
		m_PanelFiFo.addElement(index, body, labelPanel, 10, index == FIFO_RECORDS);
		m_ControlPanel.add(labelPanel);
		m_ControlPanel.add(body);
		m_ControlPanel.add(Box.createVerticalStrut(2));
	}

	private AbstractButton button(Action action, String icon, String tip, boolean toggle) {
		// Strips the last four characters (the file extension) to build the second icon name.
		// Example: "i_jt_play.png" gives "i_jt_play_s.png"; the icon name must be at least four
		// characters long.
		String base = icon.substring(0, icon.length() - 4);
		return ButtonFactory.createButton(action, ResImg3D.loadIcon(icon), ResImg3D.loadIcon(base + "_s.png"), null, tip, toggle, tip);
	}

	private JPanel toolbar(String title, LinkedList<AbstractButton> buttons, int sub) {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setOpaque(false);
		panel.add(RomexisToolBar.createToolBarPanel(title, buttons, -BUTTONS_PER_ROW, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_JAWTRACKING, sub, true,
				false));
		// The title and buttons are also kept in the popup button list of the base class.
		m_PopupButtonList.add(title);
		m_PopupButtonList.addAll(buttons);
		return UITools.wrapInStrutPanel(panel);
	}

	private void createControlPanel() {
		m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ControlPanel.setBackground(LAFConstants.grey7);
		m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 3, 0, 2),
				new RoundedBorder(10, 1.5f, LAFConstants.TOOLBAR_BORDER_DARK)));
		m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);
		RomexisToolBar.registerMainToolBar(m_ControlPanel, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_JAWTRACKING, "3D Jaw Tracking");

		// Groups are added in FIFO index order: recording controls, recordings list, measurement
		// tools.
		addGroup(FIFO_RECORDING, ResImg3D.L_JAW_SEGMENTATION_4D, createAdjustPanel());

		m_RecordList = new JList<Record>(m_RecordModel);
		m_RecordList.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				Record r = (Record) value;
				// Shows the comment (when present) before the recording time, formatted from the
				// record's millisecond time stamp.
				String name = (r.getComment() != null ? r.getComment() + "  " : "")
						+ new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(r.getRecordingTime()));
				return super.getListCellRendererComponent(list, name, index, sel, focus);
			}
		});
		m_RecordList.addListSelectionListener(e -> {
			// Events during an ongoing selection change are skipped so selectRecord runs once per
			// final selection.
			if (!e.getValueIsAdjusting()) {
				selectRecord(m_RecordList.getSelectedValue());
			}
		});
		JScrollPane scroll = new JScrollPane(m_RecordList);
		scroll.setPreferredSize(new Dimension(m_ControlElementWidth, 140));
		JPanel records = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		records.add(scroll);
		addGroup(FIFO_RECORDS, ResImg3D.L_VIEWS, records);

		LinkedList<AbstractButton> meas = new LinkedList<AbstractButton>();
		m_MeasureButton = (JToggleButton) button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Entering or leaving measure mode drops a half-finished point pair so it is not
				// joined with a later pick.
				m_MeasurePoints.clear();
				if (m_Canvas != null) {
					m_Canvas.setGUIMode(m_MeasureButton.isSelected() ? RxCanvas3D.GUIMode.MEASURE : RxCanvas3D.GUIMode.VIEW);
				}
			}
		}, "i_measurements_point.png", ResImg3D.TIP_MEASURE_LENGTH, true);
		m_CoordinateButton = (JToggleButton) button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_MeasCoordinateSwitch == null) {
					return;
				}
				// Only bit 0 is changed, so the measure lines keep their visibility; the changed
				// mask is set back so the switch applies it.
				java.util.BitSet mask = m_MeasCoordinateSwitch.getChildMask();
				mask.set(0, m_CoordinateButton.isSelected());
				m_MeasCoordinateSwitch.setChildMask(mask);
			}
		}, "i_plane_xyz.png", ResImg3D.L_DEFINE_ORIENTATION, true);
		m_ClipButton = (JToggleButton) button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Turning the clip on or off goes through the same deferred update as camera
				// moves.
				addClipPlaneUpdateRequest();
			}
		}, "icon_crop.png", ResImg3D.L_CUT, true);
		meas.add(m_MeasureButton);
		meas.add(m_CoordinateButton);
		meas.add(m_ClipButton);
		meas.add(button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (m_MeasureLines != null) {
					// Removes every drawn distance line, clears a pending point and blanks the
					// info line.
					m_MeasureLines.removeAllChildren();
				}
				m_MeasurePoints.clear();
				m_InfoLabel.setText(" ");
			}
		}, "i_trim_reset.png", ResImg.L_RESET, false));
		addGroup(FIFO_MEASURE, ResImg3D.L_MEASUREMENT_NAME,
				toolbar(ResImg3D.L_MEASUREMENT_NAME, meas, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_JAWTRACKING_ANNOTAION));
	}

	// ------------------------------------------------------------------ jaws

	/** Shows the segmented jaws of the volume; the lower one moves with the recorded poses. */
	private void updateJaws() {
		if (m_JawGroup == null) {
			return;
		}
		// Old jaws are removed first, so with no segmentation controller the jaw group stays
		// empty.
		m_JawGroup.removeAllChildren();
		JawSegmentationController seg = m_Controller.getSegmentationController();
		if (seg == null) {
			return;
		}
		BranchGroup jaws = new BranchGroup();
		jaws.setCapability(BranchGroup.ALLOW_DETACH);
		Shape3D upper = jawShape(seg.getUpperJawOverlay());
		if (upper != null) {
			jaws.addChild(upper);
		}
		// The lower jaw sits under its own transform group with write capability so each pose can
		// move it while the scene is live; the upper jaw stays fixed.
		m_LowerJawTG = new TransformGroup();
		m_LowerJawTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		Shape3D lower = jawShape(seg.getLowerJawOverlay());
		if (lower != null) {
			m_LowerJawTG.addChild(lower);
		}
		jaws.addChild(m_LowerJawTG);
		m_JawGroup.addChild(jaws);
		// The camera is reset after every rebuild so the new jaws are in view.
		resetView();
	}

	private static Shape3D jawShape(CSurfaceOverlay cso) {
		// A copy of the surface model's shape is used for the scene; without an overlay the jaw is
		// left out.
		return cso != null ? new SurfaceModel(cso).getCopy() : null;
	}

	/** Places the lower jaw by a pose of the tracker (relative to the upper jaw). */
	private void setLowerJawPose(Matrix4d pose, Matrix4d calibration) {
		if (m_LowerJawTG == null || pose == null) {
			return;
		}
		// Works on a copy so the frame's stored pose is not changed.
		Matrix4d m = new Matrix4d(pose);
		if (calibration != null) {
			Matrix4d inv = new Matrix4d(calibration);
			inv.invert();
			// Together with the next line this gives calibration * pose * calibration^-1, the
			// tracker pose carried into the frame the calibration maps to.
			m.mul(calibration, m);
			m.mul(inv);
		}
		m_LowerJawTG.setTransform(new Transform3D(m));
	}

	// ------------------------------------------------------------------ records

	private void updateRecords() {
		// The selection is remembered across the rebuild and restored only if the same record is
		// still listed.
		Record selected = m_RecordList.getSelectedValue();
		m_RecordModel.clear();
		ArrayList<Record> records = m_JTController.getRecords();
		if (records != null) {
			for (Record r : records) {
				// Stub records are not listed, so the list only holds records the playback code
				// can use.
				if (!r.isStub()) {
					m_RecordModel.addElement(r);
				}
			}
		}
		if (selected != null && m_RecordModel.contains(selected)) {
			m_RecordList.setSelectedValue(selected, true);
		}
	}

	private void selectRecord(Record r) {
		// Any running playback stops when the selection changes.
		m_PlayTimer.stop();
		m_PlayButton.setSelected(false);
		int end = 0;
		if (r != null && !r.isStub()) {
			// The slider range in ms ends at the time of the last frame. Example: last frame at
			// 12345 ms gives a slider range 0..12345.
			end = (int) r.getFrames().get(r.getFrames().size() - 1).getTime();
		}
		m_TimeSlider.setMaximum(end);
		m_TimeSlider.setValue(0);
		showFrameAt(0);
	}

	/** Shows the pose of the selected recording at time (ms from its start). */
	private void showFrameAt(int time) {
		Record r = m_RecordList.getSelectedValue();
		if (r == null || r.isStub()) {
			return;
		}
		List<Record.Frame> frames = r.getFrames();
		// Binary search for the last frame whose time is not after the requested time; when every
		// frame is later, frame 0 is used.
		int lo = 0, hi = frames.size() - 1;
		while (lo < hi) {
			// Rounding mid up keeps the loop moving when lo is set to mid. Example: times 0, 40,
			// 80 and time 50: mid 1 (40 ≤ 50) sets lo 1, mid 2 (80 > 50) sets hi 1, so frame 1 is
			// shown.
			int mid = (lo + hi + 1) / 2;
			if (frames.get(mid).getTime() <= time) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		setLowerJawPose(frames.get(lo).getPose(), r.getCalibrationMatrix());
		m_InfoLabel.setText(String.format("%.2f s", time / 1000.0));
	}

	private void deleteSelectedRecord() {
		Record r = m_RecordList.getSelectedValue();
		if (r == null) {
			return;
		}
		// Nothing is deleted unless the user confirms with Yes.
		int opt = JOptionPane.showConfirmDialog(this, ResImg.L_DELETE + "?", ResImg3D.L_JAW_SEGMENTATION_4D, JOptionPane.YES_NO_OPTION);
		if (opt == JOptionPane.YES_OPTION) {
			Vector<Record> recs = new Vector<Record>();
			recs.add(r);
			m_Controller.deleteJawTrackingRecords(recs);
			// The records are saved right after the deletion so the stored list matches.
			m_JTController.saveRecords();
		}
	}

	/**
	 * Starts the tracker (or the simulation) and records its frames on a worker thread; the lower
	 * jaw follows the live poses.
	 */
	private void startRecording() {
		// The simulation needs no tracker setup; only the real tracker is initialized and started.
		boolean simulated = m_JTController.isSimulatedTracking();
		if (!simulated) {
			int status = m_JTController.initializeTracking(m_Img3DModule.getPatient());
			if (status == 0) {
				JawTrackingContainer c = m_JTController.getJTContainer();
				// Marker sphere centres are passed before starting so the tracker can identify
				// both jaws.
				m_JTController.getJawTrackingAlgorithm().setMarkerPositions(c.getUpperTrackingCenterPointsInMM(), c.getLowerTrackingCenterPointsInMM());
				m_JTController.startTracking();
			}
			// A nonzero status or a tracker that did not start deselects the record button and
			// shows the status in the error message.
			if (status != 0 || !m_JTController.isTracking()) {
				m_RecordButton.setSelected(false);
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + " (" + status + ")", ResImg3D.MSG_ERROR, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		m_PlayTimer.stop();
		m_PlayButton.setSelected(false);
		final long start = System.currentTimeMillis();
		// The recording takes the calibration current at its start, so later calibration changes
		// do not affect it.
		m_CurrentRecording = new Record(RxTimeTools.getDateTimeString(), start, m_JTController.getCalibrationMatrix());
		m_Recording = true;
		Thread t = new Thread("JawTrackingRecording " + RxTimeTools.getDateTimeString()) {
			public void run() {
				// In the simulation these arrays are filled in place each step; with the tracker
				// they are replaced by the arrays of each result.
				double[] upper = new double[16], lower = new double[16];
				while (m_Recording) {
					BufferedImage camera = null;
					if (simulated) {
						m_JTController.getDummyTransformations(upper, lower);
					} else {
						// Waits a short time for a frame; a closed connection ends the loop, while
						// an empty or failed frame is just skipped.
						JawTrackingAlgorithmResult res = m_JTController.getJawTrackingAlgorithm().getResultsBlocking();
						if (m_JTController.getJawTrackingAlgorithm().connectionClosed()) {
							break;
						}
						if (res == null || res.status != 0) {
							continue;
						}
						upper = res.upperJawTransformation;
						lower = res.lowerJawTransformation;
						camera = res.cam0;
					}
					// Frame times are ms since the recording started, the same scale the playback
					// slider uses.
					m_CurrentRecording.addFrame(System.currentTimeMillis() - start, upper, lower);
					final Record.Frame last = m_CurrentRecording.getFrames().get(m_CurrentRecording.getFrames().size() - 1);
					final BufferedImage cam = camera;
					// Pose, camera preview and info text touch the scene and Swing components, so
					// they are posted to the Swing thread.
					SwingUtilities.invokeLater(() -> {
						setLowerJawPose(last.getPose(), m_CurrentRecording.getCalibrationMatrix());
						showCameraImage(cam);
						m_InfoLabel.setText(String.format("%.1f s", last.getTime() / 1000.0));
					});
				}
				SwingUtilities.invokeLater(() -> {
					// The button is still selected only when the loop ended by itself (closed
					// connection); when the user stopped recording it is already deselected and
					// stopRecording has run.
					if (m_RecordButton.isSelected()) {
						m_RecordButton.setSelected(false);
						stopRecording();
					}
				});
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Stops the tracker and stores a recording that captured frames. */
	private void stopRecording() {
		// Clearing the flag makes the worker thread leave its loop on its next check.
		m_Recording = false;
		m_JTController.stopTracking();
		Record r = m_CurrentRecording;
		// The field is cleared before storing, so this recording is handed to the controller at
		// most once.
		m_CurrentRecording = null;
		// Stub recordings are dropped instead of stored.
		if (r != null && !r.isStub()) {
			m_JTController.addRecord(r);
			m_JTController.saveRecords();
		}
	}

	/** Puts the tracking camera image into the preview in the corner of the view. */
	private void showCameraImage(BufferedImage camera) {
		if (camera == null || m_CameraRaster == null) {
			return;
		}
		// The camera image is scaled to the fixed preview size before it replaces the raster
		// image.
		BufferedImage scaled = new BufferedImage(RASTER_W, RASTER_H, BufferedImage.TYPE_INT_RGB);
		scaled.getGraphics().drawImage(camera, 0, 0, RASTER_W, RASTER_H, null);
		((ImageComponent2D) m_CameraRaster.getImage()).set(scaled);
	}

	/** Keeps the camera preview in the lower left corner of the view (after resizes). */
	public void updateRenderRasterOffset() {
		if (m_CameraRaster == null || m_Canvas == null || m_Canvas.getHeight() <= 0 || !m_Canvas.isShowing()) {
			return;
		}
		Point3d p = new Point3d();
		// Converts a pixel 4 px from the left and bottom edges into world coordinates. Example: a
		// 600 px high canvas gives pixel row 476, so the 120 px preview ends 4 px above the
		// bottom.
		m_Canvas.getPixelLocationInImagePlate(4, m_Canvas.getHeight() - RASTER_H - 4, p);
		Transform3D toWorld = new Transform3D();
		m_Canvas.getImagePlateToVworld(toWorld);
		toWorld.transform(p);
		m_CameraRaster.setPosition(new Point3f(p));
	}

	// ------------------------------------------------------------------ canvas callbacks

	/**
	 * A point picked in measure mode: every second point closes a distance, drawn as a line and
	 * shown in the info line.
	 */
	public void addMeasurementVertex(Point3d point, Node node) {
		m_MeasurePoints.add(new Point3d(point));
		// The first point of a pair only shows its coordinates.
		if (m_MeasurePoints.size() < 2) {
			updateCoordinates(point, node);
			return;
		}
		Point3d a = m_MeasurePoints.get(0), b = m_MeasurePoints.get(1);
		LineArray line = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
		line.setCoordinates(0, new Point3d[] { a, b });
		line.setColors(0, new Color3f[] { new Color3f(1f, 1f, 0f), new Color3f(1f, 1f, 0f) });
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(new Shape3D(line));
		m_MeasureLines.addChild(bg);
		// Shows the straight distance between the two points. Example: (0,0,0) and (3,4,0) give
		// 5.00 mm.
		m_InfoLabel.setText(ResImg3D.L_LENGTH_PREFIX + String.format(" %.2f mm", a.distance(b)));
		// Clearing the list makes the next pick start a new pair.
		m_MeasurePoints.clear();
	}

	/** Shows the coordinates of a picked point, in the user coordinate system when it is shown. */
	public void updateCoordinates(Point3d point, Node node) {
		Point3d p = new Point3d(point);
		// Bit 0 is the user coordinate system; while it is shown, the point is mapped by the
		// inverse of its transform so the numbers are relative to that system.
		if (m_MeasCoordinateSwitch.getChildMask().get(0)) {
			Matrix4d m = m_UserCoordinateSystem.getTransformation();
			if (m != null) {
				Matrix4d inv = new Matrix4d(m);
				inv.invert();
				inv.transform(p);
			}
		}
		m_InfoLabel.setText(String.format("x %.2f  y %.2f  z %.2f mm", p.x, p.y, p.z));
	}

	/**
	 * The camera moved: the clip plane (when on) is laid anew through the centre of interest,
	 * facing the camera, so the half of the jaws in front of it is cut away.
	 */
	public void addClipPlaneUpdateRequest() {
		// Skips the request while one is still pending, so several camera moves in a row cause a
		// single update.
		if (m_ClipUpdateRequested || m_Clip == null) {
			return;
		}
		m_ClipUpdateRequested = true;
		SwingUtilities.invokeLater(() -> {
			m_ClipUpdateRequested = false;
			boolean on = m_ClipButton.isSelected();
			if (on) {
				Vector3d dir = new Vector3d(m_Canvas.getViewingDirection());
				dir.normalize();
				Point3d coi = new Point3d(m_Canvas.getCOI_X(), m_Canvas.getCOI_Y(), m_Canvas.getCOI_Z());
				// plane a*x + b*y + c*z + d = 0 keeping the side away from the camera
				Vector4d plane = new Vector4d(-dir.x, -dir.y, -dir.z, dir.x * coi.x + dir.y * coi.y + dir.z * coi.z);
				m_Clip.setPlane(0, plane);
			}
			// When the clip is off only plane 0 is disabled; its last equation is kept.
			m_Clip.setEnable(0, on);
		});
	}

	// ------------------------------------------------------------------ events

	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		Runnable r = null;
		if (id == 25) {
			r = this::updateRecords;
		} else if (id == 15) {
			r = this::updateJaws;
		}
		if (r != null) {
			// The updates touch Swing models and the scene, so they run on the Swing thread,
			// directly when already there and otherwise posted.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				SwingUtilities.invokeLater(r);
			}
		}
	}

	public void moduleChangePerformed(ModuleChangeEvent event) {
		if (event.getID() != 3) {
			return;
		}
		// Showing this screen marks it selected, sets the panel sizes on the first visit only and
		// places the camera preview for the current canvas size.
		if (getUIKey().equals(event.getModuleKey())) {
			m_Selected = true;
			m_Controller.moduleVisible(getUIKey());
			if (m_FirstVisit) {
				setSizes();
				m_FirstVisit = false;
			}
			updateRenderRasterOffset();
		} else if (m_Selected) {
			m_Selected = false;
			m_PlayTimer.stop();
			m_PlayButton.setSelected(false);
			if (m_Recording) {
				m_RecordButton.setSelected(false);
				stopRecording();
			}
		}
	}

	public void imageChangePerformed(ImageChangeEvent event) {
		int id = event.getID();
		// Only handled after initialize(); the controller data is reset before jaws and recordings
		// are rebuilt from it.
		if (id == 2 && event.getCubeId() == 0 && m_Initialized) {
			m_JTController.resetData();
			updateJaws();
			updateRecords();
		} else if (id == 3) {
			// Clears the shown jaws and the listed recordings without touching the controller
			// data.
			if (m_JawGroup != null) {
				m_JawGroup.removeAllChildren();
			}
			m_RecordModel.clear();
		}
	}

	@Override
	public void setSizes() {
		Dimension dim = m_Img3DModule.getMaxSize();
		if (dim != null) {
			// The FIFO is limited to the height of the module's maximum size.
			m_PanelFiFo.setMaxSize(dim.height);
		}
	}

	@Override
	public void openDefaultPanels() {
		// Opens all three groups in index order.
		m_PanelFiFo.open(FIFO_RECORDING);
		m_PanelFiFo.open(FIFO_RECORDS);
		m_PanelFiFo.open(FIFO_MEASURE);
	}

	// ------------------------------------------------------------------ AbstractUI

	public String getUIKey() {
		return Constant3D.JAW_TRACKING_UIKEY;
	}

	/** The screen has no slice views; its views carry no attributes of their own. */
	public LinkedList<ViewAttrib> getViewAttributes(int type, boolean b) {
		return new LinkedList<ViewAttrib>();
	}

	public SlicePanel getPanel(Object obj) {
		return null;
	}

	public int getSlice(Object obj) {
		return 0;
	}

	public int getHelpCode() {
		return 308;
	}

	public void hideSubmodule() {
		// Playback stops when the screen is hidden so the timer does not keep moving the jaw.
		m_PlayTimer.stop();
		setVisible(false);
	}

	public void showSubmodule() {
		setVisible(true);
	}

	/** No 2D annotations are drawn on this screen. */
	public Model2D getCurrentModel2D() {
		return null;
	}

	public void deleteCurrentModel2D() {
		// no 2D annotations on this screen
	}

	public CImage getCurrentImage() {
		// Returns null when no image is loaded.
		return m_ImageController.imageAvailable() ? m_ImageController.getCImage() : null;
	}

	protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
		return new ArrayList<Integer>();
	}

	protected void setPrintablePanels() {
		m_ViewSaveDlg.setActionController(m_Controller);
		m_ViewSaveDlg.setupDialog();
	}

	/** A view of this screen only brings the camera back to its start. */
	public void setView(int index, CView3d view, boolean firstFlag, boolean secondFlag) {
		resetView();
	}

	public void updateViews() {
		updateRecords();
	}

	/** Aims the camera at the centre of the volume from the front. */
	public void resetView() {
		if (m_Canvas == null || !m_ImageController.imageAvailable()) {
			return;
		}
		// A non-positive pixel size falls back to 1 mm per voxel.
		double ps = m_ImageController.getPixelSizeMM() > 0 ? m_ImageController.getPixelSizeMM() : 1.0;
		double cx = m_ImageController.getSizeX() * ps / 2, cy = m_ImageController.getSizeY() * ps / 2, cz = m_ImageController.getSizeZ() * ps / 2;
		// Aims at the volume centre from a distance of four times the larger of the x and y half
		// sizes. Example: 400 x 400 x 300 voxels at 0.2 mm give centre (40, 40, 30) and distance
		// 160 mm.
		m_Canvas.setResetCameraPosition(0, -90, cx, cy, cz, Math.max(cx, cy) * 4);
		m_Canvas.resetCamera();
		// The camera moved, so the clip plane (when on) is laid again through the new centre of
		// interest.
		addClipPlaneUpdateRequest();
	}

	protected void setImageVisible() {
		updateJaws();
	}

	public void setDefaultEditState() {
		m_Controller.setDefaultEditState(getUIKey());
		if (m_MeasureButton.isSelected()) {
			// Clicking instead of deselecting runs the button action, so the canvas leaves measure
			// mode and pending points are cleared.
			m_MeasureButton.doClick();
		}
	}

	/** The recording controls: record with the tracker, play back, delete a recording. */
	@Override
	protected JPanel createAdjustPanel() {
		LinkedList<AbstractButton> rec = new LinkedList<AbstractButton>();
		m_RecordButton = (JToggleButton) button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The toggle state decides the action: selecting starts a recording, deselecting
				// stops and stores it.
				if (m_RecordButton.isSelected()) {
					startRecording();
				} else {
					stopRecording();
				}
			}
		}, "i_jt_record.png", ResImg3D.TIP_CAPTURE, true);
		m_PlayButton = (JToggleButton) button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Playback starts only with a selected recording; otherwise the button is turned
				// off again.
				if (m_PlayButton.isSelected() && m_RecordList.getSelectedValue() != null) {
					m_PlayTimer.start();
				} else {
					m_PlayTimer.stop();
					m_PlayButton.setSelected(false);
				}
			}
		}, "i_jt_play.png", ResImg3D.L_START, true);
		rec.add(m_RecordButton);
		rec.add(m_PlayButton);
		rec.add(button(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Deletes after a confirmation dialog.
				deleteSelectedRecord();
			}
		}, "i_volume_delete.png", ResImg.L_DELETE, false));
		return toolbar(ResImg3D.L_JAW_SEGMENTATION_4D, rec, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_JAWTRACKING_RECORDINGCONTROLS);
	}

	protected int getRenderingToolbarSubID() {
		return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_JAWTRACKING_RENDERER;
	}

	protected List<AbstractButton> getAdditionalRendButtons() {
		return Collections.<AbstractButton> emptyList();
	}
}
