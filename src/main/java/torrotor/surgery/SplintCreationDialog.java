/*
 * Shows a dialog in which the user shapes a splint between upper and lower jaw surface models,
 * generates it, and then stores it on the image or exports it as STL. The constructor runs in a
 * fixed order. It first builds the scene groups. It then builds the Swing layout with five Java 3D
 * canvases, each in its own universe. Last, it fills the groups with the models and with the
 * shapes, transforms and centers held by the SplintCreation object. The edit canvases share two
 * PlaneRotationTool instances whose selection the mode buttons flip. The canvases also receive the
 * dialog in initCanvases, and the public update methods here change the plane transforms, control
 * points, preview switch and generated splint shape. On OK the splint mesh is mapped through the
 * inverse head orientation, saved through the imaging proxy and attached to the root segment.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.LinkedList;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Locale;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.PointLight;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import belsatec.res.img.ResImg;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.ImageController;
import torrotor.persistence.SegmentTreeDataPersistence;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.OverlayShape3D;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.GuideCreation;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.surgery.SurgeryConstants;
import sellemex.tools.MeshObject;
import sellemex.tools.RxNormalGenerator;
import sellemex.tools.SurgeryOperators;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.SurfaceOverlay;

/**
 * Dialog for editing a splint models, for example an arch splint for
 * stabilizing a segmented fragment.
 * 
 */
public class SplintCreationDialog extends RxDialog {

	/** the main container holding critical data such as root segment, user, model, ... */
	private SurgeryContainer surgeryContainer_;

	/** image/voxel controller */
	private ImageController imageController_;

	/**
	 * Main surgery UI; supplies the main frame, the rendering panel and the tree and browser
	 * refresh calls used on OK and for dialogs.
	 */
	private SurgeryUI ui_;

	/**
	 * Rows of the center panel: the upper row holds the right and left edit canvases around the
	 * mode buttons, and the lower row holds the two spline canvases around the preview.
	 */
	private JPanel upperPanel_, lowerPanel_;

	/**
	 * Owner size from which createCenterPanel derives every canvas size.
	 */
	private Dimension ownerDimension_;

	/**
	 * Canvas showing both jaws and the splint, selected through previewSwitch_.
	 */
	private SplintPreviewCanvas3D previewCanvas_;

	/**
	 * Edit canvases; createEditCanvas builds each in its own VirtualUniverse and tags it with a
	 * SplintEditCanvas3D id.
	 */
	private SplintEditCanvas3D editCanvasLeft_, editCanvasRight_, editCanvasLowerSpline_, editCanvasUpperSpline_;

	/**
	 * Shared by the left and right edit canvases; the mode buttons keep exactly one of them
	 * selected.
	 */
	private PlaneRotationTool planeRotationToolUpper_, planeRotationToolLower_;

	/**
	 * Child-mask switch of the preview scene; the mask bits alone decide which of the lower jaw,
	 * upper jaw, splint preview and generated splint are drawn.
	 */
	private Switch previewSwitch_;
	/**
	 * Created on the first model of each jaw in createPreviewGroups, so a jaw with no models
	 * leaves its group null.
	 */
	private BranchGroup previewBgUpper_, previewBgLower_;
	/**
	 * Detachable wrapper around splintShape_ so the preview splint can be masked on its own.
	 */
	private BranchGroup previewBgSplint_;
	/**
	 * Splint preview taken from splint_; its vertex, index and normal arrays are what OK stores
	 * and Save STL writes.
	 */
	private SplintShape splintShape_;
	/**
	 * Scene roots of the left and right edit canvases; they go live inside their canvases before
	 * the model groups are appended, hence their children-extend capability.
	 */
	private BranchGroup bgLeft_, bgRight_;
	/**
	 * Same role for the lower and upper spline canvases.
	 */
	private BranchGroup bgLowerSpline_, bgUpperSpline_;

	/**
	 * Parents of the per-model transform groups in the left and right views; initCanvases also
	 * hangs the splint preview shape under them.
	 */
	private TransformGroup tfxGroupLeft_, tfxGroupRight_;
	/**
	 * Carry the user plane transforms, so rotating a plane moves every model and planar shape in
	 * that spline view together.
	 */
	private TransformGroup tfxGroupLowerSpline_, tfxGroupUpperSpline_;

	/**
	 * Planar shapes from splint_, hung under the matching spline transform group.
	 */
	protected Shape3D upperSplinePlanarShape_;
	protected Shape3D lowerSplinePlanarShape_;

	/**
	 * Current plane transforms; taken from splint_ in initCanvases and replaced with copies by
	 * updateModelOrientations.
	 */
	protected Transform3D userDefinedUpperPlaneTransform_;
	protected Transform3D userDefinedLowerPlaneTransform_;

	/**
	 * Controlled surgery model objects of the upper jaw.
	 */
	private ArrayList<SurfaceOverlayModel> upperModels_ = new ArrayList<SurfaceOverlayModel>();

	/**
	 * Controlled surgery model objects of the lower jaw.
	 */
	private ArrayList<SurfaceOverlayModel> lowerModels_ = new ArrayList<SurfaceOverlayModel>();

	/**
	 * All three centers come from splint_; center_ is given the upper center.
	 */
	protected Point3d center_;
	protected Point3d upperCenter_;
	protected Point3d lowerCenter_;

	/**
	 * Toggle for attachment holes; it starts unselected.
	 */
	protected JToggleButton addHoles_;
	private JButton generateSplint_;

	/**
	 * Export button; its action writes the splintShape_ mesh through exportSTL.
	 */
	private JButton saveSTLButton_; 
	protected JToggleButton upperButton_, lowerButton_;

	/**
	 * Tolerance field; its own action clamps it to 0.0–0.5, and getLooseness reads it back.
	 */
	private RxTextField spinnerValueLooseness_;

	/**
	 * Splint model shared with all canvases; it supplies transforms, centers, shapes and the
	 * generation step.
	 */
	private SplintCreation splint_;
	/**
	 * Three points per plane; the same array objects go to all four edit canvases, so whatever
	 * splint_.updatePlaneControlPoints writes into them is seen by every canvas.
	 */
	private Point3d[] upperControlPoints_ = new Point3d[3];
	private Point3d[] lowerControlPoints_ = new Point3d[3];

	/**
	 * Starts true; updateRotationControls sets it to false.
	 */
	boolean splineUpdated_ = true;

	/**
	 * Last generated splint, set only by addSplintShapeToPreview; it stays null until then, which
	 * validSplintExists and setSplintTransparency test.
	 */
	private Shape3D generatedSplint_;

	/**
	 * Result of the last disclaimer; each showDisclaimer call resets it to false, and only the
	 * agree button sets it to true.
	 */
	boolean agree_ = false;

	/**
	 * Used on OK to save the splint vertices file.
	 */
	private IImagingProxy imagingProxy_;

	/**
	 * One-decimal format for the tolerance text; with no required integer digit 0.3 prints as
	 * ".3", which Double.parseDouble still reads.
	 */
	public static DecimalFormat format_ = new DecimalFormat("##.#");

	/**
	 * Constructor for the surgery Arch Splint Dialog. 
	 * 
	 * @param owner Owner main frame
	 * @param pm ProgressMonitor for loading process.
	 * @param ownerDimension Owner dimensions
	 * @param title Dialog title
	 * @param isModal Is the window blocking also the events for the owner window
	 * @param surgeryContainer The main container holding critical data such as root segment, user, model, ...
	 * @param ui Main UI
	 * @param imagingProxy Proxy to server data
	 * @param upperModels Upper jaw models
	 * @param lowerModels Lower jaw models
	 * @param splint Splint
	 */
	public SplintCreationDialog(Frame owner, ProgressMonitor pm, Dimension ownerDimension, String title, 
			final boolean isModal, SurgeryContainer surgeryContainer, SurgeryUI ui, IImagingProxy imagingProxy,
			final ArrayList<SurfaceOverlayModel> upperModels, final ArrayList<SurfaceOverlayModel> lowerModels, 
			final SplintCreation splint) {
		
		super(owner , title, isModal, true);

		ownerDimension_ = ownerDimension;
		surgeryContainer_ = surgeryContainer;
		imageController_ = surgeryContainer.getImageController();
		ui_ = ui;
		imagingProxy_ = imagingProxy;
		upperModels_ = upperModels;
		lowerModels_= lowerModels;
		splint_ = splint;

		// Must run before createCenterPanel, because the canvas factories put previewSwitch_ and
		// the four branch groups into their scenes; these must exist, with capabilities set,
		// before they go live.
		initSceneGroups();

		// Progress starts at 1, and createCenterPanel adds 10 for each of its five canvases,
		// reaching 51; initCanvases then steps it from 60 to 95.
		final JPanel centerPanel = createCenterPanel(pm, 1);

		add(centerPanel);
		// Creates m_ButtonOK and m_ButtonCancel, so they are touched only after this call.
		addOkCancelPanel();
		m_ButtonCancel.setText(RxText.L_CANCEL);

		// Widens Cancel to twice the width of its current size.
		Dimension dim = m_ButtonCancel.getSize();
		m_ButtonCancel.setPreferredSize(new Dimension(dim.width * 2, dim.height));
		m_ButtonCancel.setLayout(new BoxLayout(m_ButtonCancel, BoxLayout.X_AXIS));

		m_ButtonOK.setText(RxText.L_OK);
		// OK starts disabled; the same button is later handed to splint_.generateSplintModel.
		m_ButtonOK.setEnabled(false);

		// Lays out the dialog with its canvases before initCanvases fills the scenes.
		pack();

		// The canvases exist by now; this step creates the rotation tools, builds the remaining
		// groups and passes splint_ and the control point arrays to every canvas.
		initCanvases(pm);

		// The monitor is optional; when given, it is finished at 100 and closed here.
		if(pm != null){
			pm.setProgress(100);
			pm.close();
		}

		setAlwaysOnTop(true);

	}

	/**
	 * Initialization of all canvases. Needs to be run before display.
	 * 
	 * @param pm ProgressMonitor
	 */
	private void initCanvases(ProgressMonitor pm){

		// Both side views get the same two tools, so a mode button changes the active tool in both
		// views at once.
		planeRotationToolUpper_ = new PlaneRotationTool();
		planeRotationToolLower_ = new PlaneRotationTool();
		editCanvasLeft_.setRotationToolUpper(planeRotationToolUpper_);
		editCanvasLeft_.setRotationToolLower(planeRotationToolLower_);
		editCanvasRight_.setRotationToolUpper(planeRotationToolUpper_);
		editCanvasRight_.setRotationToolLower(planeRotationToolLower_);
		// The upper tool is selected first, matching the initially selected upper button.
		planeRotationToolUpper_.setSelected(true);
		planeRotationToolLower_.setSelected(false);

		if(pm != null) pm.setProgress(60);
		
		// Second call after initSceneGroups; each call creates a new tfxGroupLeft_ or
		// tfxGroupRight_ and appends another wrapper under bgLeft_ or bgRight_, and the splint
		// preview added below goes into the newest group.
		createLeftGroups();

		if(pm != null) pm.setProgress(65);

		createRightGroups();

		if(pm != null) pm.setProgress(70);

		// The spline transform groups are created only here, so any use of tfxGroupUpperSpline_ or
		// tfxGroupLowerSpline_ must come after this point.
		createUpperSplineGroups();

		if(pm != null) pm.setProgress(80);

		createLowerSplineGroups();

		if(pm != null) pm.setProgress(90);

		// Adds the jaw groups to previewSwitch_ and returns that same switch.
		previewSwitch_ = createPreviewGroups();

		if(pm != null) pm.setProgress(95);

		// Stored as returned by splint_; updateModelOrientations later swaps them for copies.
		userDefinedUpperPlaneTransform_ = splint_.getUpperPlaneTransform();

		userDefinedLowerPlaneTransform_ = splint_.getLowerPlaneTransform();

		center_ = splint_.getUpperCenter();
		upperCenter_ = splint_.getUpperCenter();
		lowerCenter_ = splint_.getLowerCenter();

		// Every canvas receives splint_ and this dialog; the four edit canvases also receive the
		// shared control point arrays.
		previewCanvas_.initCanvas(splint_, this);
		editCanvasLeft_.initCanvas(splint_, this, upperControlPoints_, lowerControlPoints_);
		editCanvasRight_.initCanvas(splint_, this, upperControlPoints_, lowerControlPoints_);
		editCanvasLowerSpline_.initCanvas(splint_, this, upperControlPoints_, lowerControlPoints_);
		editCanvasUpperSpline_.initCanvas(splint_, this, upperControlPoints_, lowerControlPoints_);

		// A node that already has a parent is detached first, because Java 3D refuses to add a
		// node that has a parent.
		splintShape_ = splint_.getSplintPreviewBranchGroup();

		if(splintShape_.getParent() != null)
			splintShape_.detach();

		// ALLOW_DETACH lets the wrapper be removed from the live switch later.
		previewBgSplint_ = new BranchGroup();
		previewBgSplint_.setCapability(BranchGroup.ALLOW_DETACH);
		previewBgSplint_.addChild(splintShape_);
		previewSwitch_.addChild(previewBgSplint_);

		// Shows the splint preview alongside the jaws; addSplintShapeToPreview clears this bit
		// when a generated splint takes its place.
		BitSet mask = previewSwitch_.getChildMask();
		mask.set(previewSwitch_.indexOfChild(previewBgSplint_), true);
		previewSwitch_.setChildMask(mask);

		// Each planar shape gets its own detachable wrapper under its spline transform group.
		upperSplinePlanarShape_ = splint_.getUpperPlanarShape3D();
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.addChild(upperSplinePlanarShape_);
		tfxGroupUpperSpline_.addChild(bg);

		lowerSplinePlanarShape_ = splint_.getLowerPlanarShape3D();
		bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.addChild(lowerSplinePlanarShape_);
		tfxGroupLowerSpline_.addChild(bg);

		// Called once for each side view, since a Java 3D node can have only one parent.
		bg = splint_.getSplintPreviewShape3D();
		tfxGroupLeft_.addChild(bg);

		bg = splint_.getSplintPreviewShape3D();
		tfxGroupRight_.addChild(bg);

		// Applies the stored plane transforms, so the spline views open in the orientations taken
		// from splint_.
		tfxGroupUpperSpline_.setTransform(userDefinedUpperPlaneTransform_);
		tfxGroupLowerSpline_.setTransform(userDefinedLowerPlaneTransform_);
	}


	/**
	 * Initial method for the scene groups. 
	 * Initialization of the Switch, TransformationGroups and BranchGroups.
	 * 
	 * @return 1 Integer
	 */
	private int initSceneGroups(){
		// In CHILD_MASK mode only children whose bits are set are drawn, and the empty BitSet
		// hides everything at first. Capabilities are set here because they cannot change once the
		// preview scene is compiled and live.
		previewSwitch_ = new Switch(Switch.CHILD_MASK, new BitSet());
		previewSwitch_.setCapability(Switch.ALLOW_SWITCH_WRITE);
		previewSwitch_.setCapability(Switch.ALLOW_SWITCH_READ);
		previewSwitch_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		previewSwitch_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		previewSwitch_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		previewSwitch_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		previewSwitch_.setCapability(Switch.ALLOW_SWITCH_READ);
		previewSwitch_.setName("SurgerySplintDialog:m_PreviewSwitch");

		// Scene roots for the four edit canvases; children-extend lets model groups be appended
		// after the canvas scenes are live.
		bgLeft_ = new BranchGroup();

		bgLeft_.setCapability(BranchGroup.ALLOW_DETACH);
		bgLeft_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bgLeft_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bgLeft_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

		bgRight_ = new BranchGroup();

		bgRight_.setCapability(BranchGroup.ALLOW_DETACH);
		bgRight_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bgRight_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bgRight_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

		bgLowerSpline_ = new BranchGroup();

		bgLowerSpline_.setCapability(BranchGroup.ALLOW_DETACH);
		bgLowerSpline_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bgLowerSpline_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bgLowerSpline_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

		bgUpperSpline_ = new BranchGroup();

		bgUpperSpline_.setCapability(BranchGroup.ALLOW_DETACH);
		bgUpperSpline_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bgUpperSpline_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bgUpperSpline_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);

		// Fills bgLeft_ and bgRight_ from the model lists the constructor has already stored.
		createLeftGroups();
		createRightGroups();

		// The constructor ignores this value.
		return 1;
	}

	/**
	 * Repaints the left and/or right edit canvases.
	 * 
	 * @param updateLeft Is the left canvas being updated
	 * @param updateRight Is the right canvas being updated
	 */
	public void updateCanvases(boolean updateLeft, boolean updateRight){
		// Only repaints the views; scene content is unchanged.
		if(updateLeft)
			editCanvasLeft_.getView().repaint();
		if(updateRight)
			editCanvasRight_.getView().repaint();
	}

	/**
	 * Updates all canvases (lower spline, upper spline, left, right and preview).
	 */
	public void updateAllCanvases(){
		// Delegates to each canvas's own updateView, upper spline first and preview last.
		editCanvasUpperSpline_.updateView();
		editCanvasLowerSpline_.updateView();
		editCanvasLeft_.updateView();
		editCanvasRight_.updateView();
		previewCanvas_.updateView();
	}

	/**
	 * Create the center panel for the splint editing. 
	 * 
	 * @param pm ProgressMonitor
	 * @param iProgress Current ProgressMonitor progress
	 * @return Center panel
	 */
	private JPanel createCenterPanel(ProgressMonitor pm, int iProgress) {

		// Width of the mode button icon; it is subtracted so the two upper canvases and the button
		// column match the width of three lower canvases.
		final int w = ResImg3D.loadIcon("i_visibility_lower_32.png").getIconWidth();

		// Example: with an owner of 1400 x 900 and a 32-pixel icon, upper width is (3 * 400 - 32)
		// / 2 = 584 and lower width is 1400 / 3.5 = 400; both heights are 900 / 2.8 = 321.
		final Dimension upperDim = new Dimension((int)((3 * (ownerDimension_.getWidth() / 3.5)-w) / 2.0), (int)(ownerDimension_.getHeight() / 2.8));
		final Dimension lowerDim = new Dimension((int)(ownerDimension_.getWidth() / 3.5), (int)(ownerDimension_.getHeight() / 2.8));

		JPanel controlPanel = createControlPanel();

		// Builds the preview scene around previewSwitch_, which initSceneGroups created.
		previewCanvas_ = createPreviewCanvas();

		if(pm != null){ 
			iProgress += 10;
			pm.setProgress(iProgress);
		}

		// Maximum, minimum and current size are all set, so BoxLayout cannot stretch the canvas.
		previewCanvas_.setMaximumSize(lowerDim);
		previewCanvas_.setMinimumSize(lowerDim);
		previewCanvas_.setSize(lowerDim);

		// The side canvases only get setSize, unlike the fixed-size canvases of the lower row.
		editCanvasLeft_ = createEditCanvas(bgLeft_, SplintEditCanvas3D.LEFT);
		if(pm != null){ 
			iProgress += 10;
			pm.setProgress(iProgress);
		}
		editCanvasLeft_.setSize(upperDim);

		editCanvasRight_ = createEditCanvas(bgRight_, SplintEditCanvas3D.RIGHT);
		if(pm != null){ 
			iProgress += 10;
			pm.setProgress(iProgress);
		}
		editCanvasRight_.setSize(upperDim);

		editCanvasUpperSpline_ = createEditCanvas(bgUpperSpline_, SplintEditCanvas3D.UPPER_SPLINE);
		if(pm != null){ 
			iProgress += 10;
			pm.setProgress(iProgress);
		}
		editCanvasUpperSpline_.setMaximumSize(lowerDim);
		editCanvasUpperSpline_.setMinimumSize(lowerDim);
		editCanvasUpperSpline_.setSize(lowerDim);

		editCanvasLowerSpline_ = createEditCanvas(bgLowerSpline_, SplintEditCanvas3D.LOWER_SPLINE);
		if(pm != null){ 
			iProgress += 10;
			pm.setProgress(iProgress);
		}
		editCanvasLowerSpline_.setMaximumSize(lowerDim);
		editCanvasLowerSpline_.setMinimumSize(lowerDim);
		editCanvasLowerSpline_.setSize(lowerDim);

		// The mode buttons sit between the right and left canvases.
		JPanel buttonPanel = createModeButtons();

		upperPanel_ = new JPanel();
		upperPanel_.setLayout(new BoxLayout(upperPanel_, BoxLayout.X_AXIS));
		upperPanel_.setAlignmentY(Component.TOP_ALIGNMENT);
		upperPanel_.setAlignmentX(Component.LEFT_ALIGNMENT);
		upperPanel_.add(editCanvasRight_);
		upperPanel_.add(Box.createHorizontalStrut(10));
		upperPanel_.add(buttonPanel);
		upperPanel_.add(Box.createHorizontalStrut(10));
		upperPanel_.add(editCanvasLeft_);

		// Upper spline canvas on the left, preview in the middle, lower spline canvas on the
		// right.
		lowerPanel_= new JPanel();
		lowerPanel_.setLayout(new BoxLayout(lowerPanel_, BoxLayout.X_AXIS));
		lowerPanel_.setAlignmentY(Component.TOP_ALIGNMENT);
		lowerPanel_.setAlignmentX(Component.LEFT_ALIGNMENT);
		lowerPanel_.add(editCanvasUpperSpline_);
		lowerPanel_.add(Box.createHorizontalStrut(15));
		lowerPanel_.add(previewCanvas_);
		lowerPanel_.add(Box.createHorizontalStrut(15));
		lowerPanel_.add(editCanvasLowerSpline_);

		// Stacks the control row, the upper row and the lower row from top to bottom.
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		panel.add(controlPanel);
		panel.add(upperPanel_);
		panel.add(Box.createVerticalStrut(15));
		panel.add(lowerPanel_);

		return panel;
	}

	/**
	 * Creates the buttons for switching between the upper and lower rotation controls and updates 
	 * the controls accordingly.
	 * 
	 * @return JPanel with buttons aligned in Y-axis
	 */
	private JPanel createModeButtons() {
		ActionListener listener;

		upperButton_ = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_adj-upper_32.png"),
				ResImg3D.loadIcon("i_adj-upper_32_s.png"),
				ResImg3D.loadIcon("i_adj-upper_32_s.png"), 
				null,
				"ResImg3D.TIP_SURGERY_ADJUST_UPPER_SPLINT_LIMIT",
				true);

		// Activates only the upper tool and repaints both side views so their controls change at
		// once; the tools come from initCanvases, which runs before the dialog can be clicked.
		listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				planeRotationToolUpper_.setSelected(true);
				planeRotationToolLower_.setSelected(false);
				editCanvasLeft_.getView().repaint();
				editCanvasRight_.getView().repaint();
			}
		};

		upperButton_.addActionListener(listener);

		lowerButton_ = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_adj-lower_32.png"),
				ResImg3D.loadIcon("i_adj-lower_32_s.png"),
				ResImg3D.loadIcon("i_adj-lower_32_s.png"), 
				null,
				"ResImg3D.TIP_SURGERY_ADJUST_LOWER_SPLINT_LIMIT",
				true);

		// Mirror of the upper listener: only the lower tool becomes active.
		listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				planeRotationToolUpper_.setSelected(false);
				planeRotationToolLower_.setSelected(true);
				editCanvasLeft_.getView().repaint();
				editCanvasRight_.getView().repaint();
			}
		};

		lowerButton_.addActionListener(listener);

		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		buttons.setAlignmentY(Component.CENTER_ALIGNMENT);
		buttons.setAlignmentX(Component.CENTER_ALIGNMENT);
		buttons.add(upperButton_);
		buttons.add(Box.createVerticalStrut(15));
		buttons.add(lowerButton_);

		// The button group keeps the two toggles exclusive; upper starts selected, like
		// planeRotationToolUpper_.
		ButtonGroup bg = new ButtonGroup();
		bg.add(upperButton_);
		bg.add(lowerButton_);
		upperButton_.setSelected(true);

		return buttons;
	}

	/**
	 * Called at the beginning, generates the 3D canvas for the splint preview.
	 * 
	 * @return SplintPreviewCanvas3D for the splint preview
	 */
	public SplintPreviewCanvas3D createPreviewCanvas(){

		// Each canvas gets its own universe and locale, so scene nodes cannot be shared between
		// canvases, and each view is given its own shapes.
		VirtualUniverse universe = new VirtualUniverse();
		Locale locale = new Locale(universe);
		GraphicsConfigTemplate3D gconfigTempl = new GraphicsConfigTemplate3D();
		// Uses the best configuration for the default template on the first screen device.
		GraphicsConfiguration gconfig = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getScreenDevices()[0]
						.getBestConfiguration(gconfigTempl);

		SplintPreviewCanvas3D canvas = new SplintPreviewCanvas3D(gconfig);

		// setting up the view
		View view = new View();
		// Standard Java 3D view chain: a view with body and environment, attached to a platform,
		// drawing into this canvas.
		ViewPlatform viewPlatform = new ViewPlatform();
		view.setPhysicalBody(new PhysicalBody());
		view.setPhysicalEnvironment(new PhysicalEnvironment());
		view.attachViewPlatform(viewPlatform);
		view.addCanvas3D(canvas);

		// setting up the transforms
		TransformGroup vpTG = new TransformGroup();
		// Transform read and write let the view platform be moved after the graph is live.
		vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		vpTG.addChild(viewPlatform);

		BranchGroup viewingPlatformBg = new BranchGroup();
		viewingPlatformBg.setCapability(BranchGroup.ALLOW_DETACH);
		viewingPlatformBg.addChild(vpTG);

		// The preview scene holds previewSwitch_, which is why the switch needed its capabilities
		// before this point.
		BranchGroup sceneGroup = new BranchGroup();
		sceneGroup.addChild(previewSwitch_);

		// The returned light is handed to the canvas in setUniverse.
		PointLight pointLight = AbstractUI.addStandardLightingForSurfaceModels(sceneGroup, 0.8f);

		// Set before compile, because capabilities cannot change afterwards.
		sceneGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

		// A 200 x 200 vertical gradient from near black at the top to grey-blue at the bottom,
		// scaled to fill the whole canvas.
		BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gradientImg.createGraphics();
		GradientPaint paint = new GradientPaint(0, 0, new Color(22, 23, 25),
				0, 200, new Color(103, 116, 131));
		g.setPaint(paint);

		g.fill(new Rectangle2D.Double(0, 0, 200, 200));

		g.dispose();
		gradientImg.flush();

		ImageComponent2D gradientBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, gradientImg);
		Background background = new Background(gradientBackground);
		// A very large radius keeps the background active wherever the view moves.
		BoundingSphere sphere = new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000);
		background.setApplicationBounds(sphere);
		background.setImageScaleMode(Background.SCALE_FIT_ALL);
		background.setCapability(14);
		background.setCapability(15);
		background.setCapability(16);
		background.setCapability(17);
		sceneGroup.addChild(background);

		// Compiled only after every capability is set.
		sceneGroup.compile();

		// Adding both branches to the locale makes them live.
		locale.addBranchGraph(viewingPlatformBg);
		locale.addBranchGraph(sceneGroup);

		// Hands the light, background, view, locale and platform transform to the canvas.
		canvas.setUniverse(pointLight, background, view, locale, vpTG);

		return canvas;
	}

	/**
	 * Creates the left and right edit canvas display for a configuration of the surgery models.
	 * 
	 * @param bg BranchGroup containing the surgery models
	 * @param id Integer indicating which view corresponds to the canvas
	 * @return SplintEditCanvas3D with the canvas
	 */
	public SplintEditCanvas3D createEditCanvas(BranchGroup bg, int id){

		// Same construction as createPreviewCanvas, but with the given branch group as the scene
		// content.
		VirtualUniverse universe = new VirtualUniverse();
		Locale locale = new Locale(universe);
		GraphicsConfigTemplate3D gconfigTempl = new GraphicsConfigTemplate3D();
		GraphicsConfiguration gconfig = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getScreenDevices()[0]
						.getBestConfiguration(gconfigTempl);

		// The id tells the canvas which of the four edit views it is.
		SplintEditCanvas3D canvas = new SplintEditCanvas3D(gconfig, id);

		// setting up the view
		View view = new View();
		ViewPlatform viewPlatform = new ViewPlatform();
		view.setPhysicalBody(new PhysicalBody());
		view.setPhysicalEnvironment(new PhysicalEnvironment());
		view.attachViewPlatform(viewPlatform);
		view.addCanvas3D(canvas);

		// setting up the transforms
		TransformGroup vpTG = new TransformGroup();
		vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		vpTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		vpTG.addChild(viewPlatform);

		BranchGroup viewingPlatformBg = new BranchGroup();
		viewingPlatformBg.setCapability(BranchGroup.ALLOW_DETACH);
		viewingPlatformBg.addChild(vpTG);

		BranchGroup sceneGroup = new BranchGroup();
		// bg must not have a parent yet; each of the four roots is passed exactly once.
		sceneGroup.addChild(bg);

		PointLight pointLight = AbstractUI.addStandardLightingForSurfaceModels(sceneGroup, 0.8f);

		sceneGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

		BufferedImage gradientImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gradientImg.createGraphics();
		GradientPaint paint = new GradientPaint(0, 0, new Color(22, 23, 25),
				0, 200, new Color(103, 116, 131));
		g.setPaint(paint);

		g.fill(new Rectangle2D.Double(0, 0, 200, 200));

		g.dispose();
		gradientImg.flush();

		ImageComponent2D gradientBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, gradientImg);
		Background background = new Background(gradientBackground);
		BoundingSphere sphere = new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000);
		background.setApplicationBounds(sphere);
		background.setImageScaleMode(Background.SCALE_FIT_ALL);
		background.setCapability(14);
		background.setCapability(15);
		background.setCapability(16);
		background.setCapability(17);
		sceneGroup.addChild(background);

		// The children-extend capability on bg, set before this compile, is what lets initCanvases
		// add children later.
		sceneGroup.compile();

		locale.addBranchGraph(viewingPlatformBg);
		locale.addBranchGraph(sceneGroup);

		// Hands the light, background, view, locale and platform transform to the canvas.
		canvas.setUniverse(pointLight, background, view, locale, vpTG);

		return canvas;
	}

	/**
	 * Creates the scene groups of the right canvas.
	 */
	private void createRightGroups(){
		// Creates a new transform group on every call; lower models are added first, then upper
		// models.
		tfxGroupRight_ = new TransformGroup(new Transform3D());
		tfxGroupRight_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tfxGroupRight_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tfxGroupRight_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		tfxGroupRight_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		tfxGroupRight_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

		// Each model gets a constant-color shape, its geometry is set to the same color, and it is
		// placed by its surgery transform, so the view shows the planned positions.
		for(SurfaceOverlayModel m : lowerModels_){
			Shape3D shape = m.createConstantColorShape3D(m.getColor());
			m.updateColorToConstantColorGeometryArray(m.getColor());

			Matrix4d mat = m.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);

			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			tfxGroupRight_.addChild(shapeTfx);
		}

		for(SurfaceOverlayModel m : upperModels_){
			Shape3D shape = m.createConstantColorShape3D(m.getColor());
			m.updateColorToConstantColorGeometryArray(m.getColor());

			Matrix4d mat = m.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);

			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			tfxGroupRight_.addChild(shapeTfx);
		}

		// Detachable wrapper; bgRight_ may already be live, so appending relies on its
		// children-extend capability.
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.addChild(tfxGroupRight_);
		bgRight_.addChild(bg);
	}

	/**
	 * Creates the scene groups of the left canvas.
	 */
	private void createLeftGroups(){
		// Same build as createRightGroups, for the left view.
		tfxGroupLeft_ = new TransformGroup(new Transform3D());
		tfxGroupLeft_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tfxGroupLeft_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tfxGroupLeft_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		tfxGroupLeft_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		tfxGroupLeft_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

		for(SurfaceOverlayModel m : lowerModels_){
			Shape3D shape = m.createConstantColorShape3D(m.getColor());
			m.updateColorToConstantColorGeometryArray(m.getColor());

			Matrix4d mat = m.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);

			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			tfxGroupLeft_.addChild(shapeTfx);
		}

		for(SurfaceOverlayModel m : upperModels_){
			Shape3D shape = m.createConstantColorShape3D(m.getColor());
			m.updateColorToConstantColorGeometryArray(m.getColor());

			Matrix4d mat = m.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);

			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			tfxGroupLeft_.addChild(shapeTfx);
		}

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.addChild(tfxGroupLeft_);
		bgLeft_.addChild(bg);
	}

	/**
	 * Creates the scene groups of the upper spline canvas.
	 */
	private void createUpperSplineGroups(){
		// Only upper models, so the upper plane view shows the upper jaw alone.
		tfxGroupUpperSpline_ = new TransformGroup(new Transform3D());
		tfxGroupUpperSpline_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tfxGroupUpperSpline_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tfxGroupUpperSpline_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		tfxGroupUpperSpline_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		tfxGroupUpperSpline_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

		for(SurfaceOverlayModel m : upperModels_){
			Shape3D shape = m.createConstantColorShape3D(m.getColor());
			m.updateColorToConstantColorGeometryArray(m.getColor());

			Matrix4d mat = m.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);

			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			tfxGroupUpperSpline_.addChild(shapeTfx);
		}

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.addChild(tfxGroupUpperSpline_);
		bgUpperSpline_.addChild(bg);
	}

	/**
	 * Creates the scene groups of the lower spline canvas.
	 */
	private void createLowerSplineGroups(){
		// Only lower models, so the lower plane view shows the lower jaw alone.
		tfxGroupLowerSpline_ = new TransformGroup(new Transform3D());
		tfxGroupLowerSpline_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tfxGroupLowerSpline_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		tfxGroupLowerSpline_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		tfxGroupLowerSpline_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		tfxGroupLowerSpline_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);

		for(SurfaceOverlayModel m : lowerModels_){
			Shape3D shape = m.createConstantColorShape3D(m.getColor());
			m.updateColorToConstantColorGeometryArray(m.getColor());

			Matrix4d mat = m.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);

			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);
			tfxGroupLowerSpline_.addChild(shapeTfx);
		}

		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.addChild(tfxGroupLowerSpline_);
		bgLowerSpline_.addChild(bg);
	}

	/**
	 * Create groups for "preview" (upper and lower)
	 * 
	 * @return Switch with all branch groups
	 */
	private Switch createPreviewGroups(){
		TransformGroup modelTransformGroup = new TransformGroup(new Transform3D());
		modelTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		modelTransformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

		// Corners and transforms are paired by index: each model adds its two box corners together
		// with its transform twice, the pairing findCenterOfShapes expects.
		ArrayList<Point3d> corners = new ArrayList<Point3d>();
		ArrayList<Transform3D> transforms = new ArrayList<Transform3D>();

		for(SurfaceOverlayModel m : lowerModels_){
			Shape3D shape = m.createConstantColorShape3D(m.getColor());
			m.updateColorToConstantColorGeometryArray(m.getColor());

			Matrix4d mat = m.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);

			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);

			// Bounds of the untransformed shape; the matching transform is kept alongside so the
			// corners can be mapped.
			BoundingBox bb = new BoundingBox(shape.getBounds());
			Point3d lower = new Point3d();
			Point3d upper = new Point3d();

			bb.getLower(lower);
			bb.getUpper(upper);

			corners.add(lower);
			corners.add(upper);

			transforms.add(tfx);
			transforms.add(tfx);

			// The group is created on the first lower model only.
			if(previewBgLower_ == null){
				previewBgLower_ = new BranchGroup();
				previewBgLower_.setCapability(BranchGroup.ALLOW_DETACH);

			}
			previewBgLower_.addChild(shapeTfx);
		}

		// Fresh lists for the upper jaw.
		corners = new ArrayList<Point3d>();
		transforms = new ArrayList<Transform3D>();

		for(SurfaceOverlayModel m : upperModels_){
			Shape3D shape = m.createConstantColorShape3D(m.getColor());
			m.updateColorToConstantColorGeometryArray(m.getColor());

			Matrix4d mat = m.getSurgeryTransform();
			Transform3D tfx = new Transform3D(mat);

			TransformGroup shapeTfx = new TransformGroup(tfx);
			shapeTfx.addChild(shape);

			BoundingBox bb = new BoundingBox(shape.getBounds());
			Point3d lower = new Point3d();
			Point3d upper = new Point3d();

			bb.getLower(lower);
			bb.getUpper(upper);

			corners.add(lower);
			corners.add(upper);

			transforms.add(tfx);
			transforms.add(tfx);

			if(previewBgUpper_ == null){
				previewBgUpper_ = new BranchGroup();
				previewBgUpper_.setCapability(BranchGroup.ALLOW_DETACH);

			}
			previewBgUpper_.addChild(shapeTfx);
		}

		// Lower is added before upper; the masks look both up by indexOfChild rather than by
		// position.
		previewSwitch_.addChild(previewBgLower_);
		previewSwitch_.addChild(previewBgUpper_);

		// Both jaws start visible; updateIOScanSwitch changes these bits later.
		BitSet mask = previewSwitch_.getChildMask();
		mask.set(previewSwitch_.indexOfChild(previewBgLower_), true);
		mask.set(previewSwitch_.indexOfChild(previewBgUpper_), true);
		previewSwitch_.setChildMask(mask);

		return previewSwitch_;
	}

	/**
	 * Create a control panel in order to adjust the tolerance, add holes 
	 * and generate the splint. A spinner controls the looseness.
	 * 
	 * @return JPanel containing elements used as "control"
	 * 
	 */
	private JPanel createControlPanel() {
		AbstractAction action;

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
			}
		};
		
		addHoles_ = (JToggleButton) ButtonFactory.createButton(
				action, 
				ResImg3D.loadIcon("i_holes_32.png"),
				ResImg3D.loadIcon("i_holes_32_s.png"),
				ResImg3D.loadIcon("i_holes_32_s.png"),
				ResImg3D.TIP_SURGERY_ADD_ATTACHMENT_HOLE,
				true,"ResImg3D.TIP_SURGERY_ADD_ATTACHMENT_HOLE");

		// Starts unselected.
		addHoles_.setSelected(false);

		addHoles_.setAlignmentX(Component.LEFT_ALIGNMENT);
		spinnerValueLooseness_ = new RxTextField(3, 5);
		spinnerValueLooseness_.setMaxLength(8);
		// Initial text is the static SplintCreation.looseness_ in format_.
		spinnerValueLooseness_.setText(format_.format(SplintCreation.looseness_));
		spinnerValueLooseness_.setMaxValue(0.5);
		spinnerValueLooseness_.setMinValue(0.0);
		// When the field fires its action, the value is clamped: 0.7 becomes 0.5 and -0.1 becomes
		// 0.0. When getDoubleValue returns null, the text is left as typed.
		spinnerValueLooseness_.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Double d = spinnerValueLooseness_.getDoubleValue();
				if(d != null){
					if(d < spinnerValueLooseness_.getMinValueD() ){
						d = spinnerValueLooseness_.getMinValueD();
					}
					if(d > spinnerValueLooseness_.getMaxValueD() ){
						d = spinnerValueLooseness_.getMaxValueD();
					}
					spinnerValueLooseness_.setDoubleValue(d);
				}
			}
		});

		action = new AbstractAction(
				ResImg3D.L_SURGERY_GENERATE_SPLINT, null){

			public void actionPerformed(final ActionEvent ae) {
				// The window holding the button becomes the parent of the disclaimer.
				Window parentWindow = SwingUtilities.windowForComponent(generateSplint_);

				// Nothing is generated unless the user presses the agree button.
				if(!showDisclaimer(parentWindow)){
					return;
				}

				// Zero delays make the monitor appear at once; setting progress to 1 makes it
				// check whether to pop up.
				ProgressMonitor splintProgressMonitor = new ProgressMonitor(SplintCreationDialog.this, ResImg.L_PLEASE_WAIT + "...", 
						ResImg3D.MSG_SURGERY_WAIT_SPLINT_CREATION, 0, 100);

				splintProgressMonitor.setMillisToPopup(0);
				splintProgressMonitor.setMillisToDecideToPopup(0);
				splintProgressMonitor.setProgress(1);

				// Built on the image controller taken from the surgery container.
				GuideCreation guideCreation = new GuideCreation(
						imageController_);

				// Hands the main frame, the monitor, the OK button and this dialog to splint_,
				// which does the generation.
				splint_.generateSplintModel(guideCreation, ui_.getMainFrame(), splintProgressMonitor, m_ButtonOK, SplintCreationDialog.this);

			}
		};

		generateSplint_ = new JButton(action);
		generateSplint_.setOpaque(false);

		Dimension di = new Dimension(500,25);
		di.width = 500;

		action = new AbstractAction("Save STL", null){
			@Override
			public void actionPerformed(final ActionEvent ae) {
				// Exports the splintShape_ arrays under a default timestamped name; nothing is
				// written when the vertices are null.
				exportSTL(ui_, splintShape_.getSplintVertices(), splintShape_.getSplintIndices(), null);
			}
		};

		saveSTLButton_ = new JButton(action);
		saveSTLButton_.setOpaque(false);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.add(addHoles_);
		panel.add(Box.createHorizontalStrut(24));
		panel.add(new JLabel(ResImg3D.L_SURGERY_SPLINT_TOLERANCE + ": "));
		panel.add(spinnerValueLooseness_);
		// Steps the tolerance field by 0.01.
		panel.add(new IncrementPanel(spinnerValueLooseness_, 0.01));
		panel.add(Box.createHorizontalStrut(28));
		panel.add(generateSplint_);
		panel.add(Box.createHorizontalStrut(5));

		return panel;
	}

	/**
	 * Checks if a valid splint exists.
	 * 
	 * @return True if valid splint exists
	 */
	public boolean validSplintExists(){
		// True only after addSplintShapeToPreview has run.
		return generatedSplint_ != null;
	}

	/** 
	 * Changes the transparency of the splint between 0.0 and 0.4;
	 * @param on True, transparency is 0.4, otherwise 0.0
	 */
	public void setSplintTransparency(boolean on){
		// Has no effect before a splint is generated.
		if(generatedSplint_ != null){
			if(on){
				generatedSplint_.getAppearance().getTransparencyAttributes().setTransparency(0.4f);
			}
			else{
				generatedSplint_.getAppearance().getTransparencyAttributes().setTransparency(0.0f);
			}
		}
	}

	/**
	 * Returns looseness set by the user (between 0.0 and 0.5).
	 *
	 * @return Splint slider value
	 */
	public double getLooseness(){
		// Reads the raw text, so non-numeric text throws NumberFormatException; the 0.0–0.5 range
		// holds only after the field's action has clamped it.
		return Double.parseDouble(spinnerValueLooseness_.getText());
	}

	/**
	 * Adds the generated splint to switch group for displaying it in preview screen
	 * @param splintShape
	 */
	public void addSplintShapeToPreview(Shape3D splintShape){
		// Removes the wrapper whose first child is the previous splint, so at most one generated
		// splint stays in the switch.
		if(generatedSplint_ != null){
			Enumeration e = previewSwitch_.getAllChildren();
			while(e.hasMoreElements()){
				Object o = e.nextElement();
				if(o != null && o instanceof BranchGroup){
					BranchGroup bg = (BranchGroup)o;
					if(bg.getChild(0) != null && bg.getChild(0).equals(generatedSplint_)){
						previewSwitch_.removeChild(bg);
					}
				}
			}
		}

		generatedSplint_ = splintShape;

		BranchGroup bg = new BranchGroup();
		bg.addChild(generatedSplint_);
		// Detachable, so the next call can remove it from the live switch.
		bg.setCapability(BranchGroup.ALLOW_DETACH);

		previewSwitch_.addChild(bg);

		// Hides the preview splint and shows the generated one; indexOfChild needs
		// previewBgSplint_ in the switch, which initCanvases puts there.
		BitSet mask = previewSwitch_.getChildMask();
		mask.set(previewSwitch_.indexOfChild(previewBgSplint_), false);
		mask.set(previewSwitch_.indexOfChild(bg), true);
		previewSwitch_.setChildMask(mask);

	}

	/**
	 * Update the models with a new transform matrix
	 * @param tfx New transform matrix
	 * @param isUpper Is it upper model
	 */
	public void updateModelOrientations(Transform3D tfx, boolean isUpper){

		// Copies tfx, so later changes to the caller's object do not move the views; only one side
		// is replaced, but both groups get their transform again.
		if(isUpper){
			userDefinedUpperPlaneTransform_ =  new Transform3D(tfx);
		} else {
			userDefinedLowerPlaneTransform_ = new Transform3D(tfx);
		}

		tfxGroupUpperSpline_.setTransform(userDefinedUpperPlaneTransform_);
		tfxGroupLowerSpline_.setTransform(userDefinedLowerPlaneTransform_);

	}

	/**
	 * Updates the rotation control points of the upper and lower planes.
	 */
	public void updateRotationControls(){
		// false fills the upper array and true the lower one.
		splint_.updatePlaneControlPoints(false, upperControlPoints_);
		splint_.updatePlaneControlPoints(true, lowerControlPoints_);
		splineUpdated_ = false;
	}

	/**
	 * Updates the IO Scan switch to either show both splines
	 * or only one of the splines.
	 * 
	 * @param showUpper Show upper
	 * @param showLower Show lower
	 */
	protected void updateIOScanSwitch(boolean showUpper, boolean showLower){

		// Shows or hides each jaw on its own; the splint bits are left unchanged.
		BitSet mask = previewSwitch_.getChildMask();
		mask.set(previewSwitch_.indexOfChild(previewBgLower_), showLower);
		mask.set(previewSwitch_.indexOfChild(previewBgUpper_), showUpper);
		previewSwitch_.setChildMask(mask);
	}

	/**
	 * Finds the center of the bounding box of the transformed corners.
	 * 
	 * @param corners All bounding corners
	 * @param tfx Transformation matrix for each corner
	 * @return Center point of the shapes
	 */
	public static Point3d findCenterOfShapes(ArrayList<Point3d> corners, ArrayList<Transform3D> tfx){

		// The sentinels assume coordinates between -10000 and 10000; with no corners the result is
		// the origin, since 10000 + (-20000) / 2 = 0.
		double minX = 10000.0, minY = 10000.0, minZ = 10000.0;
		double maxX = -10000.0, maxY = -10000.0, maxZ = -10000.0;

		if (corners.size() > 0){

			for(int i = 0; i < corners.size(); i++){
				Point3d p = new Point3d(corners.get(i));
				// Each corner is mapped with the transform at the same index, so tfx must be at
				// least as long as corners.
				tfx.get(i).transform(p);

				if(p.x > maxX) {
					maxX = p.x;
				}
				if(p.x < minX) {
					minX = p.x;
				}
				if(p.y > maxY) {
					maxY = p.y;
				}
				if(p.y < minY) {
					minY = p.y;
				}
				if(p.z > maxZ) {
					maxZ = p.z;
				}
				if(p.z < minZ) {
					minZ = p.z;
				}
			}
		}
		
		// Midpoint on each axis: corners (0,0,0) and (2,4,6) with identity transforms give
		// (1,2,3).
		Point3d center = new Point3d (minX + (maxX - minX) / 2.0, 
				minY + (maxY - minY) / 2.0, 
				minZ + (maxZ - minZ) / 2.0);

		return center;
	}

	/**
	 * Implementation of the "OK" button. Generates the SurfaceOverlay object for the 
	 * splint and adds it to the current image.
	 */
	@Override
	protected void onOK() {

		// Without a mesh the dialog just closes and nothing is stored.
		if(splintShape_.getSplintVertices() == null || splintShape_.getSplintIndices() == null){
			dispose();
			return;
		}

		final Color color = SurgeryConstants.COLOR_SPLINT;

		SurfaceOverlay surf = new SurfaceOverlay();

		// The same overlay type is used below to find and deactivate an older splint.
		surf.setOverlayType(10);
		surf.setModel(ResImg.L_DENTAL_MODEL);
		surf.setColor(color.getRGB());
		// The name carries the current date and time.
		String name = new String("RxSurgicalSplint_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString());
		surf.setCommentText(name);

		// Copies the arrays, so later changes to the preview arrays do not touch the stored
		// overlay.
		int[] indices = new int[splintShape_.getSplintIndices().length];

		System.arraycopy(splintShape_.getSplintIndices(), 0, indices, 0, indices.length);

		float[] vertices_f = new float[splintShape_.getSplintVertices().length];
		// One Point3f per xyz triple: 12 floats give 4 vertices.
		Point3f[] vertices = new Point3f[vertices_f.length / 3];

		System.arraycopy(splintShape_.getSplintVertices(), 0, vertices_f, 0, vertices_f.length);

		// Vertices are mapped through the inverse head orientation; invert() changes the returned
		// matrix in place, and a null matrix leaves the vertices unchanged.
		Matrix4d orientation_matrix = surgeryContainer_
				.getRootSegment().getHeadOrientationInWorld();

		if(orientation_matrix != null){
			orientation_matrix.invert();
		}

		// Each mapped vertex is written both to the Point3f array and back into vertices_f, so the
		// two forms agree.
		for(int i = 0; i < vertices.length; i++){

			Point3f vertex = new Point3f(vertices_f[3 * i], vertices_f[3 * i + 1], vertices_f[3 * i + 2]);
			if(orientation_matrix != null)
				orientation_matrix.transform(vertex);

			vertices[i] = vertex;

			vertices_f[3 * i] = vertex.x;
			vertices_f[3 * i + 1] = vertex.y;
			vertices_f[3 * i + 2] = vertex.z;
		}

		// Normals are copied unchanged, without the orientation mapping.
		float[] normals = new float[splintShape_.getSplintNormals().length];
		System.arraycopy(splintShape_.getSplintNormals(), 0, normals, 0, normals.length);

		CSurfaceOverlay csurf = new CSurfaceOverlay(surf);

		// New id; the overlay is marked as not belonging to the root.
		csurf.setId(SurgeryOperators.getNewId());
		csurf.setVerticesF(vertices_f);
		csurf.setNormalsF(normals);
		csurf.setAllIndices(indices);
		csurf.setVisible(true);
		csurf.setBelongsToRoot(false);

		CImage selectedOpStepCImage = surgeryContainer_.getSelectedOpStepCImage();
		final CBoneSegment selectedSegment = surgeryContainer_.getRootSegment();

		SurfaceOverlayModel surfModel;

		// The splint is stored and shown only when an operation step image is selected; otherwise
		// the dialog closes and nothing is kept.
		if (selectedOpStepCImage!=null) {

			try {

				// Every active overlay of the splint type is deleted and upserted, so only the new
				// splint stays active.
				LinkedList<CSurfaceOverlay> existingModels = selectedOpStepCImage.getActiveCSurfaceOverlays();
				if(existingModels != null && !existingModels.isEmpty()){

					for(CSurfaceOverlay c : existingModels){
						if(c != null && c.getType() == 10){
							RxLogWriter.LOG.info("Generate splint: inactivating the old splint: " +  c.getId());
							c.delete();
							surgeryContainer_.getImagingProxy().upsertCSurfaceOverlay(c, false);
						}
					}
				}

				// Old splint models are taken out of the view and stop listening to the root
				// segment.
				LinkedList<SurfaceOverlayModel> oldSomIdList = 
						surgeryContainer_.removeSurgerySplintFromView(true);

				for(SurfaceOverlayModel oldSom: oldSomIdList)
					selectedSegment.removeListenerObject(oldSom);

			} catch (Exception e) {
				// Failures while removing old splints are logged, and saving still goes ahead.
				RxLogWriter.LOG.catching(e);
			}

			try {

				// Saves the vertices file through the proxy and records the returned path as the
				// overlay's original file; if this throws, the error is logged and the overlay is
				// still added below.
				String modelFilePath = SegmentTreeDataPersistence.saveVerticesFileToDb(
						imagingProxy_,
						selectedOpStepCImage,
						csurf,
						0,
						1.0);

				RxLogWriter.LOG.debug("Splint model saved to " + modelFilePath);

				csurf.getSurfaceOverlay().setOriginalFile(modelFilePath);
				csurf.setVertices(vertices);

				csurf.setImageID(selectedOpStepCImage.getImageID());
				// The overlay returned by the container is the one used from here on.
				csurf = surgeryContainer_.insertNewSurfaceOverlay(csurf);

			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			
			selectedOpStepCImage.addSurfaceOverlay(csurf);

			// Creates the rendered model on the root segment, registers it as a listener and
			// refreshes the segment's listeners.
			surfModel = ui_.getRenderingPanel().addSurfaceOverlayModelToView(
					selectedSegment, csurf, true, true);
			
			selectedSegment.addListenerObject(surfModel);
			selectedSegment.refreshListeners();

			// Refreshes the tree, turns overlays on and updates the step browser so the new splint
			// is visible.
			ui_.refreshTreeNow();
			ui_.onToggleOverlayButton(true);
			ui_.updateOperationStepObjectBrowser();			
			// Applies the current segment transform to the new model once.
			surfModel.segmentTransformChanged(selectedSegment);
		}

		// Reached on every path through the image branch, including after logged failures.
		dispose();
	}

	@Override
	public void onCancel(){
		// Only delegates to RxDialog.
		super.onCancel();
	}

	@Override
	protected int getHelpCode()
	{
		// Help code 0.
		return 0;
	}

	/**
	 * Exports the given splint mesh as an STL file chosen by the user.
	 * 
	 * @param ui 
	 * @param vertices
	 * @param indices
	 * @param stl_name
	 */
	public static void exportSTL(AbstractUI ui, float[] vertices, int[] indices, String stl_name) {

		// Nothing is written without vertices; indices are not checked here.
		if(vertices == null)
			return;

		try {

			// Default name built the same way as the splint name on OK.
			if(stl_name == null)
				stl_name = new String("RxSurgicalSplint_" + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString());

			// Writes a temporary STL first and logs its path; the user's file is written
			// separately below.
			File test = File
					.createTempFile(stl_name, ".stl");
			Point3f[] splintVertices = new Point3f[3 * vertices.length / 3];
			// Each xyz triple becomes one Point3f; normals are passed as null to the writer.
			for (int i = 0; i < vertices.length / 3; i++) {
				splintVertices[i] = new Point3f(vertices[3 * i],
						vertices[3 * i + 1], vertices[3 * i + 2]);
			}

			//Normals are not needed for generation.
			StlFileWriter.writeSTL(splintVertices, null, indices, test);
			RxLogWriter.LOG.debug("FILE NAME:" + test.getAbsolutePath());

			// Save-mode chooser suggesting stl_name plus ".stl".
			File[] files = UITools.openFileChooser(
					ui.getMainFrame(),
					null,
					null,
					ResImg3D.L_GUIDE_SAVE_AS_STL,
					RxText.L_SAVE,
					false,
					false,
					false,
					false,
					true, //true=save
					true,
					-1,
					stl_name + ".stl");

			// A cancelled chooser ends the export.
			if (files == null || files[0] == null)
				return;
			// An existing file is overwritten only on Yes; on No nothing is written.
			if (files[0].exists()) {
				int opt = JOptionPane.showConfirmDialog(ui
						.getMainFrame(), RxText.Q_FILE_EXISTS_OVERWRITE
						+ "\n\n" + files[0].getAbsolutePath(),
						ResImg3D.L_GUIDE_SAVE_AS_STL,
						JOptionPane.YES_NO_OPTION);

				if (opt == JOptionPane.YES_OPTION)
					StlFileWriter.writeSTL(splintVertices, null, indices,
							files[0]);

			} else
				StlFileWriter.writeSTL(splintVertices, null, indices, files[0]);

		} catch (Exception ex) {
			// Any failure, including in the temporary write, is logged and not rethrown.
			RxLogWriter.LOG.error(ex);
		}
	}

	/**
	 * Add all surgery models to a single shape for displaying the mandible or maxilla as one.
	 * Flushes the data to a SurfaceOverlayModel and creates a new ControlledOverlay3D.
	 * 
	 * @param soms SurfaceOverlayModel-objects to add in a controlled overlay
	 * @return ControlledOverlay3D holding the single bone model displayed
	 */
	public ControlledOverlay3D createControlledOverlay3D(ArrayList<SurfaceOverlayModel> soms){

		// First pass sums the float and index counts to size the merged arrays.
		int verticesCount = 0;
		int indicesCount = 0;

		for(SurfaceOverlayModel m : soms){
			verticesCount += m.getSurfaceOverlay().getVerticesF().length;
			indicesCount += m.getSurfaceOverlay().getAllIndices().length;
		}			

		float[] allVerticesF = new float[verticesCount];
		int[] allIndices = new int[indicesCount];

		int prevSize = 0;

		// Vertices are mapped by each model's surgery transform before being appended, so the
		// merged mesh is in planned positions.
		for (int i = 0; i < soms.size(); i++){

			SurfaceOverlayModel m = soms.get(i);
			Matrix4d mat = m.getSurgeryTransform();

			float[] verticesF = m.getSurfaceOverlay().getVerticesF();
			float[] transformedVerticesF = new float[verticesF.length];

			for (int j = 0; j < verticesF.length/3; j++){
				Point3f p = new Point3f(verticesF[3 * j], verticesF[3 * j + 1], verticesF[3 * j + 2]);
				mat.transform(p);

				transformedVerticesF[3 * j]  = p.x;
				transformedVerticesF[3 * j + 1]  = p.y;
				transformedVerticesF[3 * j + 2]  = p.z;
			}

			System.arraycopy(transformedVerticesF, 0, allVerticesF, prevSize, transformedVerticesF.length);
			prevSize += transformedVerticesF.length;
		}

		// Second pass shifts indices by the vertices already placed: with model A holding 4
		// vertices (12 floats), model B's index 0 becomes 4.
		int prevVerticesSize = 0;
		prevSize = 0;

		for (int i = 0; i < soms.size(); i++){
			final SurfaceOverlayModel m = soms.get(i);

			int[] indices = m.getSurfaceOverlay().getAllIndices();
			int[] transformedIndices = new int[indices.length];

			// The first model's indices are copied unchanged, since its offset is zero.
			if (prevSize > 0){
				//Offset the indices by the vertex count of the preceding models.
				for (int j = 0; j < indices.length; j++){
					transformedIndices[j] = indices[j] + prevVerticesSize;
				}
			} else {
				System.arraycopy(indices, 0, transformedIndices, 0, indices.length);
			}

			System.arraycopy(transformedIndices, 0, allIndices, prevSize, transformedIndices.length);

			// Vertex count is the float count divided by 3.
			prevVerticesSize += m.getSurfaceOverlay().getVerticesF().length/3;
			prevSize += transformedIndices.length;
		}

		// Wraps the merged mesh in a new model and puts its rendered shape in a controlled overlay
		// sized by the root z size.
		SurfaceOverlayModel som = createSurfaceOverlayModel(allVerticesF, allIndices);
		OverlayShape3D shape = som.getRenderedShape();

		return new ControlledOverlay3D(shape, surgeryContainer_.getRootSegment().getRootSizeZ());
	}

	/**
	 * Generate a surface overlay model from vertices and indices. This is used
	 * for creating models for visualizing single bones created as controlled
	 * model.
	 * 
	 * @param vertices_f
	 *            Vertices of the new model.
	 * @param indices
	 *            Indices of the new model.
	 * @return SurfaceOverlayModel of the created model.
	 */
	private SurfaceOverlayModel createSurfaceOverlayModel(float[] vertices_f, int[] indices){

		SurfaceOverlay surf = new SurfaceOverlay();
		// A different overlay type from the splint stored on OK.
		surf.setOverlayType(4);
		surf.setModel(ResImg.L_DENTAL_MODEL);

		// Normals are computed from the merged mesh, since the source normals are not merged.
		float[] normals = RxNormalGenerator.createNormals(indices, vertices_f);
		Point3f[] vertices = new Point3f[vertices_f.length / 3];
		for (int i = 0; i < (vertices_f.length / 3); i++) {
			vertices[i] = new Point3f(vertices_f[3 * i],
					vertices_f[3 * i + 1], vertices_f[3 * i + 2]);
		}

		final CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
		csurf.setId(SurgeryOperators.getNewId());
		csurf.setVertices(vertices);
		csurf.setVerticesF(vertices_f);
		csurf.setNormalsF(normals);
		csurf.setAllIndices(indices);

		// The root segment's pixel size and z size drive the coordinate conversion.
		CBoneSegment root = surgeryContainer_.getRootSegment();
		double pixelSize = root.getPixelSizeMM();
		int zSize = root.getSizeZ();

		SurfaceOverlayModel surfModel = new SurfaceOverlayModel(csurf, pixelSize);
		surfModel.setImplantPlanModel(surgeryContainer_.m_ActionController.getImplantPlanModel());
		// The same zSize - 1 and pixel size go to both MeshObject and
		// convertVerticesToFittingPosition.
		MeshObject meshobj = new MeshObject(pixelSize, zSize-1, surfModel.getMovementMatrix());
		surfModel.convertVerticesToFittingPosition(zSize-1, pixelSize,
				meshobj, true, true);

		// The shape is created after conversion and registered as both the initial and the current
		// shape.
		Shape3D shape = surfModel.createSurgeryShape3D();
		surfModel.setInitValues(shape, meshobj);
		surfModel.set3DShape(shape);

		// Data dimensions come from the root segment sizes.
		surfModel.setDataDimensions(root.getRootSizeX(), root.getRootSizeY(), root.getRootSizeZ());
		return surfModel;
	}

	/**
	 * Shows the splint disclaimer and waits for the user's choice.
	 * 
	 * @param parentWindow Parent window of the disclaimer dialog
	 * @return True if the user agreed
	 */
	private boolean showDisclaimer(Window parentWindow){
		// Reset first, so closing the dialog any way other than the agree button returns false.
		agree_ = false;

		final JTextArea text = new JTextArea();
		// OK on this dialog only disposes it and leaves agree_ false; its help code is -1.
		RxDialog text_dialog = new RxDialog(parentWindow, ResImg3D.L_SPLINT_DISCLAIMER + " ", true, false, true){
			@Override
			public void onOK(){
				dispose();
			}
			@Override
			public int getHelpCode()
			{
				return -1;
			}
		};

		// The text area has a fixed size, while the dialog itself can be resized.
		Dimension td = new Dimension(500,250);
		text.setMinimumSize(td);
		text.setPreferredSize(td);
		text.setSize(td);
		text.setOpaque(false);
		text.setMargin(new Insets(10,10,10,10));
		text_dialog.setSize(420, 330);
		text_dialog.setResizable(true);

		// Cancel disposes the dialog without touching agree_.
		final JButton cancel = new JButton(ResImg3D.L_CANCEL);
		cancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				text_dialog.dispose();
			}
		});

		final JButton create = new JButton(ResImg3D.L_SPLINT_DISCLAIMER_AGREE);
		text_dialog.setBackground(Color.BLACK);
		// Agree disposes the dialog and then sets agree_.
		create.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				text_dialog.dispose();
				agree_ = true;
			}
		});

		// Client property asking the look and feel for the dark button style.
		cancel.putClientProperty("CYREREX_DARK_BUTTON", true);
		create.putClientProperty("CYREREX_DARK_BUTTON", true);

		final JPanel base = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		final JPanel cancelCreate = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		cancelCreate.setOpaque(false);
		cancelCreate.add(Box.createHorizontalGlue());
		cancelCreate.add(cancel);
		cancelCreate.add(Box.createHorizontalStrut(8));
		cancelCreate.add(create);
		text.setForeground(LAFConstants.GREY0);
		text.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 12.0f));
		text.setText(ResImg3D.MSG_SPLINT_DISCLAIMER);
		text.setCaretColor(LAFConstants.GREY0);
		text.setAlignmentX(LEFT_ALIGNMENT);
		text.setAlignmentY(TOP_ALIGNMENT);
		text.setWrapStyleWord(true);
		text.setLineWrap(true);
		text.setEditable(false);

		base.add(text);
		base.add(Box.createVerticalStrut(8));
		base.add(cancelCreate);

		base.setOpaque(false);
		text_dialog.m_OutermostPanel.add(base);

		// Undecorated, so there is no title-bar close button; it is placed relative to ui_.
		text_dialog.setUndecorated(true);
		text_dialog.setLocationRelativeTo(ui_);
		text_dialog.setVisible(true);

		// agree_ is read right after setVisible, so the result depends on setVisible blocking
		// until a button disposes the dialog.
		return agree_;
	}
}
