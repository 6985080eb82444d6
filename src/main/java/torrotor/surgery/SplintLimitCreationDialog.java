/*
 * Lets the user click six control points on upper and lower surface models in a Java 3D view and,
 * once all six pass the splint's check, hands the resulting limit plane transforms to that splint.
 * The constructor builds the scene: model shapes, a group for point markers and a group for the
 * splint preview. It also builds the side panel with view buttons, a point browser and a preview
 * image. The inner canvas turns each left click on a model surface into a virtual-world point and
 * passes it to setSelectedPoint. That method stores the point on the selected control point, moves
 * selection to the next undefined one and rebuilds the browser, which also turns the camera and
 * image to match the selection. Only when every point is defined does the splint validate them;
 * success attaches the preview and enables the OK button, and onOK stores the transforms.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PickInfo;
import javax.media.j3d.PointLight;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.ObjectBrowserGroupGeneric;
import torrotor.ui.ObjectBrowserGroupGenericAdapter;

import cyrerex.LAFConstants;

import ralradex.res.RxText;

/**
 * Dialog for placing and visualizing splint limit control points on the upper
 * and lower surface models. The points are used to compute the splint limit
 * planes.
 */
public class SplintLimitCreationDialog extends RxDialog {

	// ui element for switching views
	private JToggleButton m_ButtonVLeft;
	private JToggleButton m_ButtonVFront;
	private JToggleButton m_ButtonVRight;

	/**
	 * These listeners call changeView with 3, 1 and 2 for the left, front and right buttons, the
	 * same numbers updatePointObjectBrowser uses for points of types 0/1, 2/3 and 4/5.
	 */
	private ActionListener m_LeftVListener;
	private ActionListener m_FrontVListener;
	private ActionListener m_RightVListener;

	// java 3d elements
	private SplintLimitCanvas3D m_Canvas;
	/**
	 * Parent of the view platform; its transform read and write capabilities let the canvas move
	 * the camera after the branch has gone live.
	 */
	private TransformGroup m_VpTG;
	private View m_View;
	/**
	 * Created in createSceneGraph and handed to the canvas through setUniverse.
	 */
	private PointLight m_PointLight;
	private Background m_Background;

	private ArrayList<SurfaceOverlayModel> upperModels_;
	private ArrayList<SurfaceOverlayModel> lowerModels_;
	/**
	 * Identity root for every model shape; each child group applies its own model's surgery
	 * transform below it.
	 */
	private TransformGroup m_ShapeTfGroup;
	private BranchGroup m_PointBg; // add points under this bg, remove them
									// deleting points
	private BranchGroup m_SplintBg;
	/**
	 * Holds the splint preview shape. It is attached under m_SplintBg only while all six points
	 * pass the splint's check, and detached as soon as one becomes undefined or the check fails.
	 */
	private BranchGroup m_SplintShapeBg;
	/**
	 * Every model shape, upper first and then lower; getPickedShape accepts a click only when it
	 * hits one of these, so markers or the preview never receive points.
	 */
	private ArrayList<Shape3D> shapes_; // surface model shapes added for
										// measuring

	private Transform3D orientation_;

	/**
	 * Set in createSceneGraph from the models' bounds and used as the camera target by initCanvas
	 * and setCameraPos, so the scene must be built before the camera is set.
	 */
	private double m_dX = 0; // center of surface models
	private double m_dY = 0;
	private double m_dZ = 0;
	/**
	 * changeView offsets the pan from 180 and keeps the tilt at -90. The eye position is replaced
	 * by 600 in the constructor before initCanvas reads it.
	 */
	private double INIT_PAN = 180;
	private double INIT_TILT = -90;
	private double INIT_EYE_POS = 100;

	// camera direction
	boolean rotX_ = false;
	boolean rotY_ = false;
	boolean rotZ_ = false;
	int direction_ = 1;

	/**
	 * Keys 0 to 5. Each value serves as the browser item object and as the marker node placed
	 * under m_PointBg. Every loop in the dialog walks this map, so its size decides how many
	 * points must be defined before the check runs.
	 */
	private HashMap<Integer, SplintControlPoint> controlPoints_ = new HashMap<Integer, SplintControlPoint>();

	/**
	 * Both stay null until checkPointsAndUpdateSplintPreviewShape runs; the splint fills them, and
	 * onOK passes them on. OK is enabled only after a successful fill.
	 */
	protected Transform3D userDefinedUpperPlaneTransform_; // if plane is placed
															// successfully,
															// tfx will be
															// sored here
	protected Transform3D userDefinedLowerPlaneTransform_;

	/**
	 * Supplies the preview shape, validates the points through initSplintShape and receives the
	 * plane transforms in onOK.
	 */
	private SplintCreation splint_;

	// landmark browsing panel
	private ObjectBrowserGroupGeneric pointObjGrp_;
	/**
	 * Shows the picture for the selected point's type, or a nothing-selected picture, through
	 * updatePreviewImage.
	 */
	protected JLabel cephImageLabel_;

	/**
	 * Constructor.
	 * 
	 * @param owner_
	 *            parent for this Dialog
	 * @param upperModels
	 *            used to create upper surface shapes for this dialog
	 * @param lowerModels
	 *            used to create lower surface shapes for this dialog
	 * @param title
	 *            dialog title
	 * @param splint
	 *            splint whose limit planes are defined
	 * @param modal
	 *            whether the dialog is modal
	 */
	public SplintLimitCreationDialog(Frame owner_,
			ArrayList<SurfaceOverlayModel> upperModels,
			ArrayList<SurfaceOverlayModel> lowerModels, String title,
			SplintCreation splint, boolean modal) {
		super(owner_, title, modal, true);

		// set input parameteres
		splint_ = splint;
		upperModels_ = upperModels;
		lowerModels_ = lowerModels;

		// control points: 0/1 upper/lower left, 2/3 upper/lower front,
		// 4/5 upper/lower right
		controlPoints_.put(0, new SplintControlPoint(0));
		// All six points start undefined, so OK stays disabled until each has been placed by a
		// click.
		controlPoints_.put(1, new SplintControlPoint(1));
		controlPoints_.put(2, new SplintControlPoint(2));
		controlPoints_.put(3, new SplintControlPoint(3));
		controlPoints_.put(4, new SplintControlPoint(4));
		controlPoints_.put(5, new SplintControlPoint(5));

		// create gui
		JPanel gui = new JPanel();
		gui.setLayout(new BoxLayout(gui, BoxLayout.X_AXIS));
		// Builds the universe and the scene and computes m_dX, m_dY and m_dZ; initCanvas below
		// depends on both.
		JPanel canvasPanel = createCanvasPanel();

		// Overrides the field's initial 100 before initCanvas passes it to setResetCameraPosition.
		INIT_EYE_POS = 600;
		// Also creates pointObjGrp_ and cephImageLabel_, which updatePointObjectBrowser needs
		// before it is first called at the end of the constructor.
		JPanel buttonPanel = createButtonPanel();
		gui.add(canvasPanel);
		gui.add(Box.createHorizontalStrut(10));
		gui.add(buttonPanel);

		setHelpText(ResImg3D.MSG_SET_SPLINT_LIMITS);
		add(Box.createVerticalStrut(10));
		add(gui);

		// Creates the inherited m_ButtonOK and m_ButtonCancel, which are adjusted right after.
		addOkCancelPanel();
		m_ButtonCancel.setLayout(new BoxLayout(m_ButtonCancel,
				BoxLayout.X_AXIS));
		m_ButtonCancel.setVisible(true);

		// The OK button is relabelled and disabled; only a successful point check enables it
		// again.
		m_ButtonOK.setText(RxText.L_NEXT);
		m_ButtonOK.setEnabled(false);

		// pack runs before the camera is set up.
		pack();

		// initiate canvas stuff
		initCanvas();

		// and buttons
		selectNextUndefinedLandmark();
		// The call above has selected the first undefined point. This refresh fills the browser
		// without running the splint check, because the flag is false.
		updatePointObjectBrowser(false);
		// Leaves the camera on the left view, the same view the refresh picks for a selected point
		// of type 0 or 1.
		changeView(3);
	}

	/**
	 * Initializes camera position and parallel projection as default.
	 */
	private void initCanvas() {
		// Parallel projection at zoom 0.13, with the reset position aimed at the model center
		// computed while the scene was built.
		m_Canvas.setZoom(0.13);
		m_Canvas.setProjectionMode(RxCanvas3D.ProjectionMode.PARALLEL);
		m_Canvas.setResetCameraPosition(INIT_PAN, INIT_TILT, m_dX, m_dY, m_dZ,
				INIT_EYE_POS);
		m_Canvas.resetCamera();
	}

	/**
	 * Java 3D Canvas: create a Java 3D context, bind the root branch graph of
	 * the scene, the background panel and add some standard lighting.
	 * 
	 * @return JPanel Java 3D canvas
	 */
	private JPanel createCanvasPanel() {
		// Each dialog gets its own universe and locale, separate from any other 3D view.
		VirtualUniverse universe = new VirtualUniverse();
		Locale locale = new Locale(universe);
		GraphicsConfigTemplate3D gconfigTempl = new GraphicsConfigTemplate3D();
		// The best configuration for a default 3D template, taken from the first screen device.
		GraphicsConfiguration gconfig = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getScreenDevices()[0]
				.getBestConfiguration(gconfigTempl);
		m_Canvas = new SplintLimitCanvas3D(gconfig, this);
		// mouseClicked in SplintLimitCanvas3D only turns clicks into points while the canvas is in
		// this mode.
		m_Canvas.setGUIMode(RxCanvas3D.GUIMode.MEASURE);

		m_View = new View();
		ViewPlatform viewPlatform = new ViewPlatform();
		m_View.setPhysicalBody(new PhysicalBody());
		m_View.setPhysicalEnvironment(new PhysicalEnvironment());
		m_View.attachViewPlatform(viewPlatform);

		m_View.addCanvas3D(m_Canvas);

		m_VpTG = new TransformGroup();
		m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		m_VpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_VpTG.addChild(viewPlatform);

		BranchGroup rootBg = new BranchGroup();
		// Allows the view branch to be detached after it has gone live.
		rootBg.setCapability(BranchGroup.ALLOW_DETACH);
		rootBg.addChild(m_VpTG);

		BranchGroup scene = createSceneGraph();

		// Both graphs become live here. From then on, only nodes whose capabilities were set in
		// createSceneGraph can be changed.
		locale.addBranchGraph(rootBg);
		locale.addBranchGraph(scene);

		m_Canvas.setUniverse(m_PointLight, m_Background, m_View, locale,
				m_VpTG);

		// The canvas asks for 700 by 700 pixels; the border frames it inside its own panel.
		m_Canvas.setPreferredSize(new Dimension(700, 700));
		JPanel canvasPanel = new JPanel();
		canvasPanel.setLayout(new BoxLayout(canvasPanel, BoxLayout.Y_AXIS));
		canvasPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		canvasPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		canvasPanel.add(m_Canvas);
		canvasPanel.setBorder(BorderFactory.createLineBorder(Color.black));

		return canvasPanel;
	}

	/**
	 * Add surface model shapes, point and splint groups, lighting and
	 * background to the scene.
	 * 
	 * @return BranchGroup
	 */
	public BranchGroup createSceneGraph() {

		// The preview shape is wrapped in its own group but not attached yet;
		// checkPointsAndUpdateSplintPreviewShape adds it under m_SplintBg once the points pass.
		SplintShape splintShape = splint_.getSplintPreviewBranchGroup();

		m_SplintShapeBg = new BranchGroup();
		m_SplintShapeBg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_SplintShapeBg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_SplintShapeBg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		// ALLOW_DETACH lets the preview be removed from the live scene, and ALLOW_CHILDREN_WRITE
		// lets onOK empty it.
		m_SplintShapeBg.setCapability(BranchGroup.ALLOW_DETACH);
		m_SplintShapeBg.addChild(splintShape);

		// object root
		BranchGroup objRoot = new BranchGroup();
		// add point group
		m_PointBg = new BranchGroup();
		// Markers are added and removed while the scene is live: EXTEND serves addChild, WRITE
		// serves removeChild and READ serves indexOfChild in setSelectedPoint.
		m_PointBg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_PointBg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_PointBg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_PointBg.setCapability(BranchGroup.ALLOW_DETACH);
		// add splint group
		m_SplintBg = new BranchGroup();
		// EXTEND lets the preview group be added here after compile.
		m_SplintBg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_SplintBg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		m_SplintBg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_SplintBg.setCapability(BranchGroup.ALLOW_DETACH);
		// identity transform group into which the surface models are added
		orientation_ = new Transform3D();
		// Starts as the identity; its read and write capabilities allow the whole model set to be
		// reoriented later.
		m_ShapeTfGroup = new TransformGroup(orientation_);
		m_ShapeTfGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		m_ShapeTfGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

		ArrayList<Point3d> corners = new ArrayList<Point3d>();

		// create surface models
		shapes_ = new ArrayList<Shape3D>();
		BoundingBox bb;
		// Each upper model yields one shape in its own color, wrapped in a transform group holding
		// the model's surgery matrix.
		for (SurfaceOverlayModel model : this.upperModels_) {
			// get geometries
			Shape3D shape = model.createConstantColorShape3D(model.getColor());
			model.updateColorToConstantColorGeometryArray(model.getColor());

			Matrix4d mat = model.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);
			// add transformation to model node
			TransformGroup shapeTfx = new TransformGroup(tfx);

			shapeTfx.addChild(shape);

			// add to shapes list
			shapes_.add(shape);
			// add to root tf group, which can be moved at will
			m_ShapeTfGroup.addChild(shapeTfx);

			// add bounnding box
			bb = new BoundingBox(shape.getBounds());
			// Only the lower and upper corners of the shape's local bounds are kept, each mapped
			// by the same surgery transform. That gives two points per model in the frame shared
			// under m_ShapeTfGroup.
			Point3d lower = new Point3d();
			bb.getLower(lower);
			tfx.transform(lower);

			Point3d upper = new Point3d();
			bb.getUpper(upper);
			tfx.transform(upper);
			corners.add(upper);
			corners.add(lower);
		}
		// Lower models are handled exactly like upper ones, and their shapes and corners go into
		// the same lists.
		for (SurfaceOverlayModel model : this.lowerModels_) {
			// get geometries
			Shape3D shape = model.createConstantColorShape3D(model.getColor());
			model.updateColorToConstantColorGeometryArray(model.getColor());

			Matrix4d mat = model.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);
			// add transformation to model node
			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);

			// add to shapes list
			shapes_.add(shape);
			// add to root tf group, which can be moved at will
			m_ShapeTfGroup.addChild(shapeTfx);

			// add bounnding box
			bb = new BoundingBox(shape.getBounds());
			Point3d lower = new Point3d();
			bb.getLower(lower);
			tfx.transform(lower);

			Point3d upper = new Point3d();
			bb.getUpper(upper);
			tfx.transform(upper);
			corners.add(upper);
			corners.add(lower);

		}
		// find center of models, zoom to center
		Point3d center = findCenterOfShapes(corners);
		// Example: corners with x of 2 and 10 give m_dX of 6, the midpoint of their extent.
		m_dX = center.x;
		m_dY = center.y;
		m_dZ = center.z;

		// add model tf group for modification, add groups
		objRoot.addChild(m_ShapeTfGroup);
		// Markers and preview sit beside the model group, not below it, so they are not moved by
		// the models' surgery transforms.
		objRoot.addChild(m_PointBg);
		objRoot.addChild(m_SplintBg);

		// add and return standard lights for surface models
		m_PointLight = AbstractUI.addStandardLightingForSurfaceModels(objRoot,
				0.8f);

		// Lets children be added to the scene root after it has been compiled.
		objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

		// add background
		BufferedImage gradientImg = new BufferedImage(200, 200,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gradientImg.createGraphics();
		// A vertical gradient from the top row (y 0) to the bottom row (y 200) of a 200 by 200
		// image.
		GradientPaint paint = new GradientPaint(0.0f, 0.0f, new Color(22, 23,
				25), 0.0f, 200.0f, new Color(103, 116, 131));
		g.setPaint(paint);

		g.fill(new Rectangle2D.Double(0, 0, 200, 200));
		g.dispose();
		gradientImg.flush();
		ImageComponent2D gradientBackground = new ImageComponent2D(
				ImageComponent2D.FORMAT_RGBA, gradientImg);

		m_Background = new Background(gradientBackground);
		// The background applies while the view is within 100000 units of the origin.
		BoundingSphere sphere = new BoundingSphere(new Point3d(0.0, 0.0, 0.0),
				100000.0);
		m_Background.setApplicationBounds(sphere);
		// SCALE_FIT_MAX stretches the small gradient image to fill the canvas.
		m_Background.setImageScaleMode(Background.SCALE_FIT_MAX);
		m_Background.setCapability(14);
		m_Background.setCapability(15);
		m_Background.setCapability(16);
		m_Background.setCapability(17);
		objRoot.addChild(m_Background);
		// Compiled once every child is in place; later edits go through the groups whose
		// capabilities were set above.
		objRoot.compile();

		return objRoot;
	}

	/**
	 * Returns the middle of the axis-aligned extent of the given points. The start values form an
	 * inverted range, so with no corners the result is minX + (maxX - minX) / 2 = 10000 + (-20000)
	 * / 2 = 0 on each axis, which is the origin.
	 */
	private Point3d findCenterOfShapes(ArrayList<Point3d> corners) {
		double minX = 10000;
		double minY = 10000;
		double minZ = 10000;
		double maxX = -10000;
		double maxY = -10000;
		double maxZ = -10000;
		if (corners.size() > 0) {

			for (int i = 0; i < corners.size(); i++) {
				Point3d p = new Point3d(corners.get(i));
				// find boundaries
				if (p.x > maxX) {
					maxX = p.x;
				}
				if (p.x < minX) {
					minX = p.x;
				}
				if (p.y > maxY) {
					maxY = p.y;
				}
				if (p.y < minY) {
					minY = p.y;
				}
				if (p.z > maxZ) {
					maxZ = p.z;
				}
				if (p.z < minZ) {
					minZ = p.z;
				}
			}

		}

		// Example: z values -4 and 8 give -4 + 12 / 2 = 2.
		Point3d center = new Point3d(minX + (maxX - minX) / 2, minY
				+ (maxY - minY) / 2, minZ + (maxZ - minZ) / 2);
		return center;
	}

	/**
	 * Keeps the canvas's current distance, field of view and zoom and changes only pan and tilt,
	 * always aiming at the model center.
	 */
	private void setCameraPos(double pan, double tilt) {
		m_Canvas.setCameraPos(pan, tilt, m_Canvas.getCamDist(),
				m_Canvas.getCamFOV(), m_Canvas.getCamZoom(), m_dX, m_dY, m_dZ);
	}

	/**
	 * Create buttons for different default views.
	 * 
	 * @return JPanel buttons for camera position
	 */
	private JPanel createButtonPanel() {

		// All three view buttons get a normal icon and one shared icon for their other two states;
		// createButton's result is used as a toggle button.
		m_ButtonVFront = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_front_32.png"),
				ResImg3D.loadIcon("i_skull_front_32_s.png"),
				ResImg3D.loadIcon("i_skull_front_32_s.png"), null,
				"ResOrtho.TIP_VIEW_FRONT", true);

		m_FrontVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(1);
			}
		};
		m_ButtonVFront.addActionListener(m_FrontVListener);

		m_ButtonVLeft = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_left_32.png"),
				ResImg3D.loadIcon("i_skull_left_32_s.png"),
				ResImg3D.loadIcon("i_skull_left_32_s.png"), null,
				"ResOrtho.TIP_VIEW_LEFT", true);

		m_ButtonVLeft.setAlignmentY(JToggleButton.TOP_ALIGNMENT);
		m_LeftVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(3);
			}
		};
		m_ButtonVLeft.addActionListener(m_LeftVListener);

		m_ButtonVRight = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_right_32.png"),
				ResImg3D.loadIcon("i_skull_right_32_s.png"),
				ResImg3D.loadIcon("i_skull_right_32_s.png"), null,
				"ResOrtho.TIP_VIEW_RIGHT", true);
		m_ButtonVRight.setAlignmentY(JToggleButton.TOP_ALIGNMENT);
		m_RightVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(2);
			}
		};
		m_ButtonVRight.addActionListener(m_RightVListener);

		// Centered horizontally so the row sits in the middle of the Y-axis tools panel.
		m_ButtonVFront.setAlignmentX(0.5f);
		m_ButtonVLeft.setAlignmentX(0.5f);
		m_ButtonVRight.setAlignmentX(0.5f);

		// Creates pointObjGrp_ and cephImageLabel_ as side effects.
		JPanel pointObjectBrowserPanel = createPointPanel();

		// add components to panel to create a layout
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		buttons.setAlignmentY(JPanel.TOP_ALIGNMENT);

		JLabel dirlab = new JLabel(ResImg3D.L_CEPH_DIRECTION);
		dirlab.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		dirlab.setForeground(LAFConstants.PANEL_BACKGROUND_DARK);

		buttons.add(m_ButtonVLeft);
		buttons.add(Box.createRigidArea(new Dimension(10, 0)));

		buttons.add(m_ButtonVFront);
		buttons.add(Box.createRigidArea(new Dimension(10, 0)));
		buttons.add(m_ButtonVRight);

		JPanel tools = new JPanel();
		tools.setLayout(new BoxLayout(tools, BoxLayout.Y_AXIS));
		tools.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		tools.setAlignmentY(JPanel.TOP_ALIGNMENT);

		tools.add(buttons);
		tools.add(Box.createVerticalStrut(15));

		tools.add(pointObjectBrowserPanel);

		// The group allows only one view button to stay selected at a time.
		ButtonGroup bg = new ButtonGroup();
		bg.add(m_ButtonVFront);
		bg.add(m_ButtonVLeft);
		bg.add(m_ButtonVRight);
		// The front button starts selected; the camera itself is set by the constructor's final
		// changeView call.
		m_ButtonVFront.setSelected(true);

		return tools;
	}

	/**
	 * Sets the camera pan from INIT_PAN with the tilt fixed. 1 gives pan 360, 2 gives 270, 3 gives
	 * 90, and any other value gives 180.
	 */
	public void changeView(int pos) {
		rotY_ = false;
		rotX_ = false;
		rotZ_ = false;

		switch (pos) {
		case 1:
			rotY_ = true;
			direction_ = 1;
			setCameraPos(INIT_PAN + 180, INIT_TILT);
			break;
		case 2:
			rotX_ = true;
			direction_ = 1;
			setCameraPos(INIT_PAN + 90, INIT_TILT);
			break;
		case 3:
			rotX_ = true;
			direction_ = -1;
			setCameraPos(INIT_PAN - 90, INIT_TILT);
			break;
		default:
			rotY_ = true;
			direction_ = -1;
			setCameraPos(INIT_PAN, INIT_TILT);
			break;
		}
	}

	/**
	 * Creates panel for point editing
	 * 
	 * @return template panel modified for point editing.
	 */
	private JPanel createPointPanel() {
		// The browser is built 277 pixels wide and stored in pointObjGrp_ before its base panel is
		// added below.
		pointObjGrp_ = createPointObjectBrowser(277);
		JPanel imagePanel = createImageInfoPanel();

		JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		groupsPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		groupsPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		groupsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		groupsPanel.add(pointObjGrp_.getBasePanel());

		// adding parts of the panel together
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(imagePanel);
		panel.add(Box.createVerticalStrut(10));
		panel.add(groupsPanel);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		panel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		panel.setVisible(true);

		return panel;
	}

	/**
	 * Assigns pointObjGrp_ as well as returning it. Its listener keeps the control points in step
	 * with the user's actions on the list.
	 */
	private ObjectBrowserGroupGeneric createPointObjectBrowser(
			int controlElementWidth) {
		// declare/set parameters for creating point object browser
		boolean showToolElementCheckBox = true;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = true;
		boolean showToolElementEyeButton = false;
		boolean showToolElementMeasurementButton = false;
		boolean allowClosingElementRows = false;

		pointObjGrp_ = new ObjectBrowserGroupGeneric(null,
				ResImg3D.L_SPLINT_LIMITS, controlElementWidth,
				LAFConstants.PANEL_BACKGROUND_DARK, true,
				showToolElementCheckBox, showToolElementColorPicker,
				showToolElementDeleteButton, showToolElementEyeButton,
				showToolElementMeasurementButton, allowClosingElementRows);
		// Each callback changes the point's state and then refreshes with false, so list actions
		// never rerun the splint check.
		pointObjGrp_.setListener(new ObjectBrowserGroupGenericAdapter() {
			@Override
			public void onObjectToggled(Object obj) {
				// Toggling a row clears every other selection, keeping at most one point selected.
				// The refresh then turns the camera to that point's view.
				for (Integer i : controlPoints_.keySet()) {
					controlPoints_.get(i).setSelected(false);
				}

				SplintControlPoint splintPoint = (SplintControlPoint) obj;
				splintPoint.setSelected(true);

				updatePointObjectBrowser(false);
			};

			@Override
			public void onObjectUntoggled(Object obj) {
				SplintControlPoint splintPoint = (SplintControlPoint) obj;
				splintPoint.setSelected(false);

				updatePointObjectBrowser(false);
			};

			@Override
			public void onObjectsDeleted(ArrayList<Object> objs) {
				// remove from the scene graph and clean the instance variable
				if (objs != null && !objs.isEmpty()) {
					// Each deleted point has its stored point cleared and its marker removed from
					// the live group. The refresh then disables OK and detaches the preview if any
					// point reports undefined.
					for (Object obj : objs) {
						SplintControlPoint splintPoint = (SplintControlPoint) obj;
						splintPoint.setPoint(null);

						m_PointBg.removeChild(splintPoint);
					}

					updatePointObjectBrowser(false);
				}
			};

			@Override
			public void onObjectChecked(Object obj) {
				// Checked state is only stored on the point and shown in the list; nothing else
				// here reads it.
				SplintControlPoint splintPoint = (SplintControlPoint) obj;
				splintPoint.setChecked(true);

				updatePointObjectBrowser(false);
			};

			@Override
			public void onObjectUnChecked(Object obj) {
				SplintControlPoint splintPoint = (SplintControlPoint) obj;
				splintPoint.setChecked(false);

				updatePointObjectBrowser(false);
			};

		});
		return pointObjGrp_;
	}

	/**
	 * Creates a panel describing the currently selected landmark
	 * 
	 * @return panel containing information on currently selected landmark
	 */
	public JPanel createImageInfoPanel() {
		// create empty panel for placing of points
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Holds only the preview label, whose icon updatePreviewImage swaps.
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		panel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		// create components for panel
		cephImageLabel_ = new JLabel();
		cephImageLabel_.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		cephImageLabel_.setAlignmentY(JLabel.TOP_ALIGNMENT);
		// add components to panel
		panel.add(cephImageLabel_);

		return panel;
	}

	/**
	 * Updates the point object browser according to currently placed points
	 */
	public void updatePointObjectBrowser(boolean updateSplintShape) {
		// local variables
		ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();
		// Rebuilds the list from controlPoints_ on every call. The selected point's type picks the
		// camera view, and any undefined point disables OK and removes the preview. The splint
		// check runs only when all points are defined and the caller passes true.
		boolean allSet = true;

		for (Integer i : this.controlPoints_.keySet()) {
			SplintControlPoint p = controlPoints_.get(i);
			// The inner item class needs an enclosing browser instance, which is why it is created
			// through pointObjGrp_.
			ObjectBrowserGroupGeneric.ObjectBrowserItem item = pointObjGrp_.new ObjectBrowserItem(
					p, p.getName());
			item.parameters.isUndefined = !p.isDefined();
			item.parameters.isSelected = p.isSelected();
			item.parameters.showCheckBox = true;
			item.parameters.isCheckBoxChecked = p.isChecked();
			item.parameters.showEyeIcon = false;
			item.parameters.showDeleteButton = true;
			item.parameters.showPropertiesButton = false;

			items.add(item);
			// ..and the canvas
			if (item.parameters.isSelected) {

				// Types 2 and 3 turn to the front view, 0 and 1 to the left view, and 4 and 5 to
				// the right view, matching the listeners of the view buttons.
				if (p.getType() == 2 || p.getType() == 3) {
					changeView(1); // change camera angle
				}
				if (p.getType() == 0 || p.getType() == 1) {
					changeView(3); // change camera angle
				}
				if (p.getType() == 4 || p.getType() == 5) {
					changeView(2); // change camera angle
				}
			}

			// One undefined point is enough to block the check and the OK button.
			if (item.parameters.isUndefined) {
				allSet = false;
				m_ButtonOK.setEnabled(false);

				// The parent test keeps detach from running on a group that is not in the scene,
				// as when nothing has passed the check yet.
				if (m_SplintShapeBg != null && m_SplintShapeBg.getParent() != null) {
					m_SplintShapeBg.detach();
				}

			}
		}

		// all points set => check them and update the splint preview
		if (allSet && updateSplintShape) {
			// Reached only from setSelectedPoint, which passes true after a click.
			checkPointsAndUpdateSplintPreviewShape();
		}

		// init browser with data
		pointObjGrp_.init(items, true);

		// update image information panel
		updatePreviewImage(getSelectedLandmark());
	}

	/**
	 * Passes fresh transforms and the six points to the splint. A failure removes the preview,
	 * disables OK and tells the user; a success enables OK and shows the preview.
	 */
	private void checkPointsAndUpdateSplintPreviewShape() {
		// compute the splint limit planes; the resulting transforms are
		// stored in the instance variables
		userDefinedUpperPlaneTransform_ = new Transform3D();
		// Replaced on every check, so a failed check never leaves transforms from an earlier pass
		// in these fields.
		userDefinedLowerPlaneTransform_ = new Transform3D();

		// The splint writes the plane transforms into the two objects passed here and reports
		// whether the points are acceptable.
		boolean pointsCorrect = this.splint_.initSplintShape(
				userDefinedUpperPlaneTransform_,
				userDefinedLowerPlaneTransform_, this.controlPoints_);

		if (!pointsCorrect) {
			// points are not correct
			if (m_SplintShapeBg != null && m_SplintShapeBg.getParent() != null) {
				m_SplintShapeBg.detach();
			}
			// Disabling OK keeps onOK from handing failed transforms to the splint.
			m_ButtonOK.setEnabled(false);

			// The message uses information type under a warning title and leaves the dialog open
			// so the user can reselect and re-place points.
			JOptionPane
					.showMessageDialog(
							this,
							"One or more points are incorrectly marked. Select point from the list and check the location.",
							ResImg3D.MSG_WARNING,
							JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		m_ButtonOK.setEnabled(true);
		// The parent test keeps the same group from being added twice while it is already shown.
		if (m_SplintShapeBg.getParent() == null) {
			// add the splint preview to the scene graph
			m_SplintBg.addChild(m_SplintShapeBg);
		}
	}

	/**
	 * Selects the next control point that has not been marked with a point
	 * yet. Returns the next point or null if all points have marks. Unselect
	 * other points if multiple points have been set
	 * 
	 * @return {@link SplintControlPoint} or 'null' if all points are placed
	 */
	private SplintControlPoint selectNextUndefinedLandmark() {
		// Clears every selection first, so that at most one point is selected after the call.
		for (Integer i : controlPoints_.keySet()) {
			controlPoints_.get(i).setSelected(false);
		}

		// Picks the first undefined point in the map's iteration order. When all are defined
		// nothing stays selected and the result is null.
		for (Integer i : controlPoints_.keySet()) {
			SplintControlPoint p = controlPoints_.get(i);
			if (!p.isDefined()) {
				p.setSelected(true);
				return p;
			}
		}

		return null;
	}

	/**
	 * Determines the currently selected control point <br>
	 * Method checks which point is selected and returns it
	 * 
	 * @return selected point or 'null' if none is selected
	 */
	private SplintControlPoint getSelectedLandmark() {
		// Returns the first selected point; the selection logic keeps at most one.
		for (Integer i : this.controlPoints_.keySet()) {
			SplintControlPoint p = controlPoints_.get(i);
			if (p.isSelected()) {
				return p;
			}
		}

		return null;
	}

	/**
	 * Sets a point to on the currently selected landmark
	 * 
	 * @param p
	 *            the point to set on the landmark <code>p</code> may be
	 *            <strong>null</strong>
	 */
	public void setSelectedPoint(Point3d p) {
		// update instance vars
		SplintControlPoint selectedPoint = getSelectedLandmark();
		// With no selection the click is dropped, but a new selection and a refresh still follow.
		if (selectedPoint != null) {

			selectedPoint.setPoint(p);
		}

		// add the point to the scene graph
		if (selectedPoint != null) {
			int i = -1;

			// indexOfChild returns -1 when the marker is not yet under m_PointBg.
			i = m_PointBg.indexOfChild(selectedPoint);
			if (i == -1) {
				m_PointBg.addChild(selectedPoint);
			} else {
				// An already placed marker is removed before it is added again, because a live
				// Java 3D node cannot have two parents.
				m_PointBg.removeChild(selectedPoint);
				m_PointBg.addChild(selectedPoint);
			}
		}
		// select the next point

		selectNextUndefinedLandmark();

		// update the point object browser

		updatePointObjectBrowser(true);
	}

	/**
	 * Updates the preview image based on the new currently selected landmark
	 * 
	 * @param landmark
	 *            the currently selected landmark
	 */
	public void updatePreviewImage(SplintControlPoint landmark) {

		// null shows the nothing-selected image. Types 0 to 5 get their own image, and any other
		// type leaves the current icon unchanged.
		Icon icon = null;
		if (landmark == null) {
			icon = ResImg3D.loadIcon("ceph_point_nothing_selected_120.png");
			cephImageLabel_.setIcon(icon);
			return;

		}

		if (landmark.getType() == 0) {
			icon = ResImg3D.loadIcon("UpperLeftLimit.png");
		}
		if (landmark.getType() == 1) {
			icon = ResImg3D.loadIcon("LowerLeftLimit.png");
		}
		if (landmark.getType() == 2) {
			icon = ResImg3D.loadIcon("UpperFrontLimit.png");
		}
		if (landmark.getType() == 3) {
			icon = ResImg3D.loadIcon("LowerFrontLimit.png");
		}
		if (landmark.getType() == 4) {
			icon = ResImg3D.loadIcon("UpperRightLimit.png");
		}
		if (landmark.getType() == 5) {
			icon = ResImg3D.loadIcon("LowerRightLimit.png");
		}

		// Leaves the label as it was when the type matched none of the six.
		if (icon != null) {
			cephImageLabel_.setIcon(icon);
		}
	}

	/**
	 * Ok-Button method, save information.
	 */
	@Override
	protected void onOK() {
		// The transforms were filled by the last successful check, the only path that enables this
		// button.
		splint_.setPlaneTransforms(userDefinedUpperPlaneTransform_,
				userDefinedLowerPlaneTransform_);

		// Empties the preview group so the splint's shape no longer hangs under this dialog's
		// scene.
		m_SplintShapeBg.removeAllChildren();

		// A value of 0 in m_ReturnValue marks the OK path.
		m_ReturnValue = 0;
		dispose();
	}

	/**
	 * Cancel-Button method.
	 */
	@Override
	public void onCancel() {

		// Adds nothing to the inherited cancel handling, so no transforms reach the splint.
		super.onCancel();
	}

	@Override
	/**
	 * Help - Button method.
	 */
	protected int getHelpCode() {
		// Returns the same code, 0, on every call.
		return 0;
	}

	/**
	 * Find picked (i.e. clicked) 3d objects
	 * 
	 * @param pickInfos
	 *            pick info array
	 * @param isAltDown
	 *            indicate whether alt key is pressed or not
	 * @return Returns the index of the picked shape.
	 */
	private int getPickedShape(PickInfo[] pickInfos, boolean isAltDown) {
		// pickInfos arrive sorted by distance, so this returns the index of the nearest hit on a
		// model shape, passing over markers or preview in front of it. It returns -1 when no model
		// shape was hit.
		for (int i = 0; i < pickInfos.length; i++) {
			Node node = pickInfos[i].getNode();
			for (Shape3D shape : shapes_) {
				// Compares against the stored shape objects themselves, so only the shapes built
				// in createSceneGraph match.
				if (shape.equals(node)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Canvas that turns left clicks on model surfaces into points for the owning dialog.
	 */
	private class SplintLimitCanvas3D extends RxCanvas3D {

		/**
		 * Dialog receiving the picked shape index and the clicked point.
		 */
		private SplintLimitCreationDialog ui_;

		/**
		 * Constructor.
		 * 
		 * @param gc
		 *            GraphicsConfiguration
		 * @param ui
		 *            dialog receiving the picked points
		 */
		public SplintLimitCanvas3D(GraphicsConfiguration gc,
				SplintLimitCreationDialog ui) {
			super(gc);

			ui_ = ui;
		}

		/**
		 * Left clicks in MEASURE mode are picked along the mouse ray, and the closest hit on a
		 * model is converted to virtual-world coordinates before reaching the dialog.
		 */
		@Override
		public void mouseClicked(MouseEvent me) {

			// measurement clicks
			if (m_GUIMode == GUIMode.MEASURE) {

				if (SwingUtilities.isLeftMouseButton(me)) {
					// find picked shapes
					m_PickCanvas.setShapeLocation(me);
					// Returns every hit along the ray, nearest first, or null when nothing is hit.
					PickInfo[] pickInfos = m_PickCanvas.pickAllSorted();

					if (pickInfos != null && pickInfos.length > 0) {

						// determine the clicked 3D object based on sorted pick
						// info
						int pickedIndex = ui_.getPickedShape(pickInfos,
								me.isAltDown());
						// add point measurements
						if (pickedIndex > -1 && pickedIndex < pickInfos.length) {
							// get clicked point
							Point3d intersectionPoint = pickInfos[pickedIndex]
									.getClosestIntersectionPoint();

							// transform clicked point to vw-coordinates
							Node node = pickInfos[pickedIndex].getNode();
							if (node != null) {
								// The intersection point is in the shape's local coordinates; the
								// local-to-virtual-world transform adds the model's surgery
								// transform and any parent transforms.
								Transform3D tfx = new Transform3D();
								node.getLocalToVworld(tfx);

								// Converts the point in place, so the dialog receives world
								// coordinates that match the markers' group.
								tfx.transform(intersectionPoint);

								// update ui
								ui_.setSelectedPoint(intersectionPoint);
							}

						}
					}
				}

			}
		}

	}
}
