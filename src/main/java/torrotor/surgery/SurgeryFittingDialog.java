/*
 * Runs a modal two-view fitting workflow for a surgical plan, where the counter mode_ decides
 * which buttons, help texts and transforms apply. A target occlusion is imported from an STL file
 * or a .3oxz package, picked from the database, or merged from the upper and lower dental models.
 * It is then fitted onto a preoperative dental model, either by ICP on painted regions or by
 * matrices computed from the jaws. After that first fit, the fitted mesh becomes the new target
 * and each remaining dental model is fitted to it in turn. Matrices recorded in
 * modelChangePerformed() are written to the segments by finish() on a background thread.
 */
package torrotor.surgery;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.KeyVault;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import torrotor.icp.InitAndRunICP;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.persistence.SegmentTreeDataPersistence;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.FittingDialog;
import torrotor.surfacescan.SurfaceDeviationCalculatorF;
import torrotor.surfacescan.SurfaceFitting;
import torrotor.surfacescan.SurfaceScanSelectionDlg;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.surgery.SurgeryConstants;
import sellemex.tools.MeshObject;
import sellemex.tools.RxVersionConverter;
import sellemex.tools.SurgeryOperators;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.SurfaceOverlay;
import sellemex.melmetra.SurfaceParams;

import solmetra.tools.PermissionTokenTool;

/**
 * Dialog for fitting the target occlusion and the preoperative dental models of a surgical plan.
 * 
 * First the target occlusion model (imported, selected or created from the virtual occlusion) is fitted to a preoperative dental model.
 * Then the remaining dental models are fitted to the resulting postoperative occlusion model, and the resulting
 * move-to-postoperative-occlusion matrices are applied to the owning segments when finishing.
 */
public class SurgeryFittingDialog extends FittingDialog implements ModelChangeListener
{	
	/**
	 * The operation type that is currently selected for the plan. 
	 */
	private int selectedOperationType_ = -1;
	
	/**
	 * Set when entering the dialog.
	 */
	private Frame owner_;
	
	/**
	 * Set when entering the dialog.
	 */
	private SurgeryUI ui_;

	/**
	 * Set when entering the dialog.
	 */
	private SurgeryContainer surgeryContainer_;
	
	/**
	 * Set when entering the dialog.
	 */
	private ActionController actionController_;
	
	/**
	 * Dental models in a preoperative position that are part of the upper jaw. 
	 * Set when entering the dialog.
	 */
	private LinkedList<CSurfaceOverlay> upperModels_;
	
	/**
	 * Dental models in a preoperative position that are part of the lower jaw. 
	 * Set when entering the dialog.
	 */
	private LinkedList<CSurfaceOverlay> lowerModels_;
	
	/**
	 * Surface overlay model for the model representing the postoperative occlusion of the patient.
	 * Created in handleMode2().
	 */
	private SurfaceOverlayModel postOpOcclusionModel_ = null;
	
	/**
	 * Holds all the dental models that need to be fitted. 
	 * Created in handleMode2().
	 */
	private ArrayList<CSurfaceOverlay> modelsToBeFitted_;
	
	/**
	 * Keeps track of the models which are currently fitted through the modelsToBeFitted_ list.
	 * Incremented when the 'Next' button is pressed.
	 */
	private int currentModel_ = -1;
	
	/**
	 * Used for displaying the path into the .stl file that the user has chosen.
	 */
	private JTextField name_;
	
	/**
	 * When clicked, this button starts selecting a surface model from the database.
	 */
	private JButton selectModelButton_;
	
	/**
	 * When clicked, starts the file open dialog for choosing the .stl file. 
	 * Loads the chosen file from disk.
	 */
	private JButton browseFilesButton_;
	
	/**
	 * When clicked, starts the auto-fitting between the target and the selected model.
	 */
	private JButton fitModelsButton_;
	
	/**
	 * When clicked, advances to the next dental model that needs fitting.
	 */
	private JButton nextButton_;
	
	/**
	 * When clicked, moves back to the ROI/area modification phase for both models.
	 */
	private JButton modifyAreasButton_;
	
	/**
	 * Holds the path for the .stl file that the user has chosen. Used only if the user chooses to import a new model.
	 */
	private String STLImportName_;
	
	/**
	 * A comment to be saved with the currently ongoing selectedModel_. Used only if the user chooses to import a new model.
	 * Is the name of the .stl file.
	 */
	private String comment_;
	
	/**
	 * If a .3oxz package is chosen for import, the package is first extracted to a directory that is System.getProperty(java.io.tmpdir) + tempZipDir_.
	 */
	private String tempZipDir_ = null;
	
	/**
	 * The path of the directory where imported files are stored. 
	 * Used in order to remember the same directory upon the following import operations.  
	 */
	public static String importDir_ = null;
	
	/**
	 * Segment type of the target segment. Set in createPostOpOcclusionModel().
	 */
	private int finalTargetOfTargetModel_;
	
	/**
	 * Set in createTargetGroup().
	 */
	private BranchGroup targetBranchGroup_;
	
	/**
	 * Set in createTargetGroup().
	 */
	private TransformGroup targetTransformGroup_;
	
	/**
	 * The segment that owns the target model.
	 */
	private CBoneSegment targetSegment_;
	
	/**
	 * The surface overlay of the target model. Set in initCurrentMode() and handleMode2().
	 */
	private CSurfaceOverlay targetSurfaceOverlayModel_;
	
	/**
	 * Surface model of the target. 
	 * Set in createTargetGroup(). 
	 */
	private SurfaceModel targetModel_;
	
	/**
	 * Tied to a target. The center of the model. Set in createTargetGroup().
	 */
	private Point3d targetCenter_;
	
	/**
	 * Tied to a target. The ROI used in the last fitting. Set in fitAfterToBefore().
	 */
	private boolean[] targetTriangles_;
	
	/**
	 * Set in createSelectedGroup() calls.
	 */
	private BranchGroup selectedBranchGroup_;
	
	/**
	 * Set in createSelectedGroup() calls.
	 */
	private TransformGroup selectedTransformGroup_;
	
	/**
	 * Holds the current model the user is fitting.
	 */
	private CSurfaceOverlay selectedSurfaceOverlayModel_;
	
	/**
	 * Set in createSelectedGroup() calls.
	 */
	private SurfaceModel selectedModel_;
	
	/**
	 * Set in createSelectedGroup() calls.
	 */
	private Point3d selectedCenter_ = new Point3d();
	
	/**
	 * The ROI of the selected model used in the last fitting. Set in fitAfterToBefore().
	 */
	private boolean[] selectedTriangles_;
	
	/**
	 * Keeps track of newMoveToPostopOcclusionMatrices that are updated on modelChangePerformed().
	 * The key is the surface overlay for which the matrix is updated. 
	 * The value is the current moveToPostOpOcclusionMatrix for the overlay corresponding to the key.
	 */
	private HashMap<CSurfaceOverlay,Matrix4d> newMoveToPostopOcclusionMatrices_;
	
	/**
	 * The initial transform of the dental model that the user is currently fitting. Receives a value in fitAfterToBefore().
	 */
	private Transform3D initTransform_;
	
	/**
	 * The parallel view initial angle (X).
	 */
	private double INIT_PAN = 0;
	
	/**
	 * The parallel view initial angle (Y).
	 */
	private double INIT_TILT = -90;
	
	/**
	 * Camera's distance to the fitting point of view.
	 */
	private double INIT_EYE_POS = 100;
	
	/**
	 * Help text color for lower jaw models.
	 */
	private String lower_color_ = "#FB67AA";
	
	/**
	 * Help text color for upper jaw models.
	 */
	private String upper_color_ = "#3390FF";
	
	/**
	 * The help text color for the target occlusion.
	 * Yellow = #FFFF00
	 */
	private String target_occlusion_color_ = "#FFFF00";
	
	/**
	 * Tied to the current state of the dialog. 
	 * Many choices are based on this field. Incremented whenever the selected model changes or the user does some fitting operation. 
	 * Initially 0.
	 * If mode_ = 0, no model has been selected yet.
	 * If mode_ = 1, a model has been selected.
	 * If mode_ = 2, the target occlusion has been fitted.
	 * If mode_ >= 8, the user is allowed to press the OK button.
	 */
	private int mode_ = 0;
	
	/**
	 * The target canvas tab.
	 */
	private FittingCanvas3D targetCanvas_;
	
	/**
	 * The selected canvas tab.
	 */
	private FittingCanvas3D selectedCanvas_;
	
	/**
	 * Branch group holding a copy of the first target, kept visible in the left view next to the
	 * postoperative occlusion once handleMode2() has replaced the target.
	 */
	BranchGroup previousTargetBg_ = null;
	
	/**
	 * Branch group of the postoperative occlusion target built in handleMode2();
	 * autoFitModelToTarget() removes it from the left view before adding the fitted model there.
	 */
	BranchGroup newTargetBg_ = null;
	
	/**
	 * When true, fit steps call autoFitModelToTarget(), which derives the selected model's
	 * transform from stored jaw matrices instead of running ICP on painted regions, and
	 * addModelToView() places models with the target's initial matrix.
	 */
	private boolean virtualOcclusionOptionSelected_ = false;
	
	/**
	 * When false, the constructor builds no control panel, OK button or canvas links, and
	 * initCurrentMode() and addModelToView() skip their canvas and button setup.
	 */
	private boolean GUICreated_ = true;
		
	/**
	 * Proxy handed to SegmentTreeDataPersistence when addTargetToDatabase() stores the
	 * postoperative occlusion mesh.
	 */
	private IImagingProxy imagingProxy_;
	
	/**
	 * @param module The module.
	 * @param owner Owner frame.
	 * @param title Dialog title.
	 * @param operationType The operation type that is currently selected for the plan. 
	 * @param surgeryContainer Set when entering the dialog.
	 * @param actionController Set when entering the dialog.
	 * @param upperModels Dental models in a preoperative position that are part of the upper jaw. 
	 * @param lowerModels Dental models in a preoperative position that are part of the lower jaw. 
	 * @param virtualOcclusionOptionSelected Was the virtual occlusion used for this plan.
	 */
	public SurgeryFittingDialog(Img3DModule module, SurgeryUI ui, Frame owner, String title, int operationType, SurgeryContainer surgeryContainer, ActionController actionController, 
	                            IImagingProxy imagingProxy, LinkedList<CSurfaceOverlay> upperModels, LinkedList<CSurfaceOverlay> lowerModels, boolean virtualOcclusionOptionSelected,
	                            boolean DEBUG_targetFromModels)
	{
		super(module, owner, null, title, true);
		owner_ = owner;
		ui_ = ui;
		imagingProxy_ = imagingProxy;
		virtualOcclusionOptionSelected_ = virtualOcclusionOptionSelected;
		surgeryContainer_ = surgeryContainer;
		actionController_ = actionController;
		// Registers for model change events so modelChangePerformed() can record fitted matrices;
		// the registration lasts until onCancel() or finish() removes it.
		actionController_.addModelChangeListener(this);
		upperModels_ = upperModels;
		lowerModels_ = lowerModels;
		// Without the virtual occlusion the full GUI is always built; with it, only when
		// DEBUG_targetFromModels is set.
		GUICreated_ = !virtualOcclusionOptionSelected_ || DEBUG_targetFromModels;
		
		targetGUI_ = new FittingDialog.FittingGUI(true, GUICreated_);
		selectedGUI_ = new FittingDialog.FittingGUI(false, GUICreated_);
		
		if(GUICreated_)
		{
			this.targetCanvas_ = targetGUI_.m_Canvas;
			this.selectedCanvas_ = selectedGUI_.m_Canvas;
			// Each canvas is given the other, so the link is set up in both directions.
			targetCanvas_.setSynchronizedCanvas(selectedCanvas_);
			selectedCanvas_.setSynchronizedCanvas(targetCanvas_);	
			this.mode_ = 0;
			setHelpTexts(this.mode_);
			// The browse panels, add-to-ROI and eraser controls of both halves are hidden; this
			// dialog supplies its own import controls in the control panel.
			targetGUI_.browsePanel_.setVisible(false);
	    	selectedGUI_.browsePanel_.setVisible(false);
	        targetGUI_.m_AddToROI.setVisible(false);
	        selectedGUI_.m_AddToROI.setVisible(false);
	        targetGUI_.m_EraserPaintbrush.setVisible(false);
	        selectedGUI_.m_EraserPaintbrush.setVisible(false);
			JPanel controlPanel = createControlPanel(true);
				
			JPanel guiPanel = new JPanel();
			guiPanel.setLayout(new BorderLayout());
			guiPanel.setBorder(BorderFactory.createEmptyBorder());
			guiPanel.add(controlPanel, BorderLayout.NORTH);
			guiPanel.add(targetGUI_, BorderLayout.WEST);
			guiPanel.add(selectedGUI_, BorderLayout.EAST);
			add(guiPanel);
			addOkCancelPanel();
			// OK stays disabled until modelChangePerformed() receives an event with ID 43 while
			// mode_ is 8 or more.
			m_ButtonOK.setEnabled(false);
			pack();
			// resetButtons() uses the buttons made by createControlPanel(), so it runs only inside
			// this branch.
			resetButtons();
		}
		// The operation type and the matrix map are set before initCurrentMode(), which reads
		// selectedOperationType_ to choose the jaw that supplies the target.
		this.selectedOperationType_ = operationType;
		newMoveToPostopOcclusionMatrices_ = new HashMap<CSurfaceOverlay, Matrix4d>();
		initCurrentMode();
	}
	
	/**
	 * Draws the 3D view shapes and sets everything else up for the current mode.
	 */
	private void initCurrentMode()
	{
		BranchGroup bgSelected = null;
		BranchGroup bgTarget = null;
		boolean upperJawInThreePieces = false;
		// When the ceph container has a segment of type 20, the upper-jaw target search accepts
		// only a model owned by that segment.
		if(surgeryContainer_.getCephContainer().getSpecificSegment(20) != null)
			upperJawInThreePieces = true;
		
		// first mode
		if(mode_ == 0)
		{
			// the target is taken from the upper jaw models
			if(selectedOperationType_ == 0 ||
				selectedOperationType_ == 1 ||
				 selectedOperationType_ == 3)
			{
				// Operation types 0, 1 and 3 take the target from the upper jaw list. The first
				// overlay of type 4 that does not belong to the root and has an owner segment is
				// chosen; an overlay without an owner is skipped. If none qualifies,
				// targetSurfaceOverlayModel_ stays null and createTargetGroup() returns null.
				if(upperModels_ != null && upperModels_.size() > 0)
				{
					for(CSurfaceOverlay cso : upperModels_)
					{
						if(upperJawInThreePieces)
						{
							if((cso.getType() == 4) && surgeryContainer_.getCephContainer().getSpecificSegment(20).
								equals(surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(cso.getId())) && !cso.belongsToRoot())
							{
								targetSegment_ = surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(cso.getId());
								if(targetSegment_ == null)
									continue;
								
								targetSurfaceOverlayModel_ = cso;
								break;
							}
						}
						else
						{
							if((cso.getType() == 4) && !cso.belongsToRoot())
							{
								targetSegment_ = surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(cso.getId());
								if(targetSegment_ == null)
									continue;
								
								targetSurfaceOverlayModel_ = cso;
								break;
							}
						}
					}
				}
			}
			// the target is taken from the lower jaw models
			else if(selectedOperationType_ == 2)
			{
				// Operation type 2 applies the same rule to the lower jaw list, without the
				// segment-20 restriction.
				if(lowerModels_ != null && lowerModels_.size() > 0)
				{
					for(CSurfaceOverlay cso : lowerModels_)
					{
						if(cso.getType() == 4 && !cso.belongsToRoot())
						{
							targetSegment_ = surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(cso.getId());
							if(targetSegment_ == null)
								continue;
							
							targetSurfaceOverlayModel_ = cso;
							break;
						}
					}
				}
			}
	
			// In mode 0 no model is selected yet, so createSelectedGroup(null) returns null and
			// the right view stays empty until a model is imported or picked.
			bgSelected = createSelectedGroup(null);
			bgTarget = createTargetGroup();
		}
		if(mode_ > 0)
		{
			// Later modes load the next entry of modelsToBeFitted_ into the right view.
			// selectedModel_ is cleared first, so createSelectedGroup() builds a fresh
			// SurfaceModel from the overlay with its initial matrix instead of reusing the
			// previous one. The target built by handleMode2() is left alone because bgTarget stays
			// null here.
			this.initTransform_ = null;
			selectedGUI_.shapeTfGroup_.removeAllChildren();
			selectedGUI_.setSelectedSurfaceModel(null, null);
			this.selectedModel_ = null;
			// currentModel_ must be a valid index here: the Next handler sets it to 0 after
			// handleMode2() and increments it afterwards, and the fit methods disable Next once
			// the last index has been fitted.
			this.selectedSurfaceOverlayModel_ = modelsToBeFitted_.get(currentModel_);
			bgSelected = createSelectedGroup(null);
		}
		
		if(bgTarget != null)
		{
			targetGUI_.shapeTfGroup_.addChild(bgTarget);
			targetGUI_.setSelectedSurfaceModel(targetModel_, targetTransformGroup_);
		}
		if(bgSelected != null)
		{
			selectedGUI_.shapeTfGroup_.addChild(bgSelected);
			selectedGUI_.setSelectedSurfaceModel(selectedModel_, selectedTransformGroup_);
		}
		
		// The camera setup reads targetCenter_ and selectedCenter_, which createTargetGroup() and
		// createSelectedGroup() have just computed.
		if(this.GUICreated_)
		{
			initTargetCanvas(targetGUI_);
			targetGUI_.setCanvasToPaintMode();
				
			initSelectedCanvas(selectedGUI_);
			selectedGUI_.setCanvasToPaintMode();
			
			setHelpTexts(this.mode_);
		}
	}
	
	
	/**
	 * Sets the state of the buttons based on the current {@code mode_} value.
	 */
	private void resetButtons()
	{
		// Mode 0 only allows choosing a target occlusion. From mode 1 on, the import buttons are
		// locked and Fit, Modify Areas, Next and the paint tools are enabled. Callers often
		// disable Next and Modify right after this call, so it sets a baseline rather than the
		// final state.
		if(mode_ == 0)
		{
			this.selectModelButton_.setEnabled(true);
			this.browseFilesButton_.setEnabled(true);
			
			this.nextButton_.setEnabled(false);
			this.fitModelsButton_.setEnabled(false);
			this.modifyAreasButton_.setEnabled(false);
			this.enableAreaModificationTools(false);
		}
		else
		{
			this.selectModelButton_.setEnabled(false);
			this.browseFilesButton_.setEnabled(false);
			
			this.fitModelsButton_.setEnabled(true);
			this.nextButton_.setEnabled(true);
			this.modifyAreasButton_.setEnabled(true);
			this.enableAreaModificationTools(true);
		}
	}
	
	/**
	 * Sets the camera view for the target canvas.
	 */
	private void initTargetCanvas(FittingDialog.FittingGUI gui)
	{
		// Both canvases share the same parallel projection, zoom, pan and tilt; only the look-at
		// point differs. Here the camera is reset to look at targetCenter_ from INIT_EYE_POS away.
		gui.m_Canvas.setZoom(.13);
		gui.m_Canvas.setProjectionMode(RxCanvas3D.ProjectionMode.PARALLEL);
		gui.m_Canvas.setResetCameraPosition(INIT_PAN, INIT_TILT, targetCenter_.x, targetCenter_.y, targetCenter_.z, INIT_EYE_POS);
		gui.m_Canvas.resetCamera();
	}
	
	/**
	 * Sets the camera view for the selected model canvas.
	 */
	private void initSelectedCanvas(FittingDialog.FittingGUI gui)
	{
		// Same camera settings as the target canvas, centred on selectedCenter_.
		gui.m_Canvas.setZoom(.13);
		gui.m_Canvas.setProjectionMode(RxCanvas3D.ProjectionMode.PARALLEL);
		gui.m_Canvas.setResetCameraPosition(INIT_PAN, INIT_TILT, selectedCenter_.x, selectedCenter_.y, selectedCenter_.z, INIT_EYE_POS);
		gui.m_Canvas.resetCamera();
	}
	
	/**
	 * Creates the target model and its branch and transform groups.
	 * 
	 * @return null if target does not exist.
	 */
	private BranchGroup createTargetGroup()
	{
		// Returns null without touching any field when no target overlay was found.
		if(targetSurfaceOverlayModel_ == null)
			return null;
		
		this.targetTransformGroup_ = new TransformGroup();
		this.targetTransformGroup_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		this.targetTransformGroup_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		
    	ArrayList<Point3d> corners = new ArrayList<Point3d>();
    	ArrayList<Transform3D> transforms = new ArrayList<Transform3D>();
		
		this.targetModel_ = new SurfaceModel(targetSurfaceOverlayModel_);
		this.targetModel_.setSurfaceColor(targetSurfaceOverlayModel_.getColor(), null);
		Shape3D shape = this.targetModel_.getShape3D();
		Color color = targetSurfaceOverlayModel_.getColor();
		Appearance ap = createAppearance(color);
		shape.setAppearance(ap);

		// The target is placed with getInitMatrix(): the head orientation combined with the
		// overlay's type-2 matrix.
		Transform3D tfx = new Transform3D(getInitMatrix(targetSurfaceOverlayModel_));
		this.targetTransformGroup_.setTransform(tfx);
		this.targetTransformGroup_.addChild(shape);
		
		// The bounding box corners are in model coordinates and are passed with the same transform
		// twice. findCenterOfShapes() transforms both corners and returns the midpoint of the box
		// they span.
		BoundingBox bb = new BoundingBox(shape.getBounds());
		Point3d lower = new Point3d();
		Point3d upper = new Point3d();
		bb.getLower(lower);
		bb.getUpper(upper);
		corners.add(lower);
		corners.add(upper);
		transforms.add(tfx);
		transforms.add(tfx);
		targetCenter_ = findCenterOfShapes(corners, transforms);
		
		targetBranchGroup_ = new BranchGroup();
		// ALLOW_DETACH lets the group be removed from the live scene graph later, as handleMode2()
		// and resetGUI() do when they remove all children.
		targetBranchGroup_.setCapability(BranchGroup.ALLOW_DETACH);
		targetBranchGroup_.addChild(targetTransformGroup_);
		return targetBranchGroup_;
	} 
	
	/**
	 * Creates the selected (="after" as opposed to "target"/"before") model and its branch and transform groups.
	 * 
	 * @return null if selected does not exist.
	 */
	private BranchGroup createSelectedGroup(Transform3D tfx)
	{
		// A model already loaded into selectedModel_ gets the target-occlusion color and the given
		// transform, or identity when tfx is null. Otherwise a model is built from
		// selectedSurfaceOverlayModel_ with its own color and getInitMatrix(), and the given
		// transform is ignored. Returns null only when both are absent.
		this.selectedTransformGroup_ = new TransformGroup();
		this.selectedTransformGroup_.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		this.selectedTransformGroup_.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    	ArrayList<Point3d> corners = new ArrayList<Point3d>();
    	ArrayList<Transform3D> transforms = new ArrayList<Transform3D>();
    	
    	Shape3D shape = null;
    	if(this.selectedModel_ != null)
    	{
    		shape = selectedModel_.getShape3D();
    		Appearance ap = createAppearance(SurgeryConstants.COLOR_MODEL_TARGET);
    		shape.setAppearance(ap);
    		selectedModel_.setSurfaceColor(SurgeryConstants.COLOR_MODEL_TARGET, null);
        }
    	else
    	{
			if(selectedSurfaceOverlayModel_ == null)
				return null;
			else
			{
				this.selectedModel_ = new SurfaceModel(selectedSurfaceOverlayModel_);
				this.selectedModel_.setSurfaceColor(selectedSurfaceOverlayModel_.getColor(), null);
				
				shape = selectedModel_.getShape3D();
				Appearance ap = createAppearance(selectedSurfaceOverlayModel_.getColor());
				shape.setAppearance(ap);
				
				tfx = new Transform3D(getInitMatrix(this.selectedSurfaceOverlayModel_));
			}		
    	}
    	
    	if(this.selectedModel_ == null)
			return null;
		
    	if(tfx == null)
    		tfx = new Transform3D();
		selectedTransformGroup_.setTransform(tfx);
		
		selectedTransformGroup_.addChild(shape);
		
		// The centre is computed as in createTargetGroup(); initSelectedCanvas() aims the camera
		// at it.
		BoundingBox bb = new BoundingBox(shape.getBounds());
		Point3d lower = new Point3d();
		Point3d upper = new Point3d();
		bb.getLower(lower);
		bb.getUpper(upper);
		corners.add(lower);
		corners.add(upper);
		transforms.add(tfx);
		transforms.add(tfx);
		selectedCenter_ = findCenterOfShapes(corners, transforms);
		
		selectedBranchGroup_ = new BranchGroup();
		selectedBranchGroup_.setCapability(BranchGroup.ALLOW_DETACH);
		selectedBranchGroup_.addChild(selectedTransformGroup_);
		return selectedBranchGroup_;
	} 
	
	/**
	 * Calculates the point between the models provided when each model is transformed according to the given matrices.
	 */
	private Point3d findCenterOfShapes(ArrayList<Point3d> corners, ArrayList<Transform3D> tfx)
	{
		// The min/max values start at ±10000, so an empty list gives the origin. For corners
		// (0,0,0) and (10,20,30) under identity the result is (5,10,15). Each corner is copied
		// before it is transformed, so the caller's points stay unchanged; tfx must have at least
		// as many entries as corners.
		double minX = 10000;
		double minY = 10000;
		double minZ = 10000;
		double maxX = -10000;
		double maxY = -10000;
		double maxZ = -10000;
		if(corners.size() > 0)
		{
			for(int i = 0; i < corners.size(); i++)
			{
				Point3d p = new Point3d(corners.get(i));
				tfx.get(i).transform(p);
				if(p.x > maxX)
		    		maxX = p.x;
		    	if(p.x < minX)
		    		minX = p.x;
		    	if(p.y > maxY)
		    		maxY = p.y;
		    	if(p.y < minY)
		    		minY = p.y;
		    	if(p.z > maxZ)
		    		maxZ = p.z;
		    	if(p.z < minZ)
		    		minZ = p.z;
			}
		}
		Point3d center = new Point3d(minX + ((maxX-minX) / 2), minY + ((maxY-minY) / 2), minZ + ((maxZ-minZ) / 2));
		return center;
	}
	
	/**
	 * Adds the recently loaded model(sm) to the view on the right side as the model to be fitted to the target system.
	 * 
	 * @param sm A new model that needs to be fitted to the before model.
	 */
	private void addModelToView(SurfaceModel sm)
	{
		// The previous right-view content and initTransform_ are dropped, so modifyAreas() cannot
		// restore a transform that belongs to an earlier model.
		this.initTransform_ = null;
		selectedGUI_.shapeTfGroup_.removeAllChildren();
		selectedGUI_.setSelectedSurfaceModel(null, null);
		
		// Outside the virtual-occlusion path, an imported model that has no orientation gets one
		// from SurgeryOrientationDialog before it is placed.
		if(sm.getOrientation() == null && !virtualOcclusionOptionSelected_ && sm.getType().equals(SurfaceModel.SurfaceType.IMPORT_MODEL))
		{
			SurgeryOrientationDialog orientationDialog = new SurgeryOrientationDialog(this.ui_, this.owner_, SurgeryConstants.COLOR_MODEL_TARGET,
										                                              sm, ResImg3D.L_DEFINE_ORIENTATION, true);
			orientationDialog.setPreferredSize(new Dimension(700,700));
			orientationDialog.setMinimumSize(new Dimension(700,700));
			orientationDialog.setLocationRelativeTo(owner_);
			orientationDialog.setAlwaysOnTop(true);
			orientationDialog.setVisible(true);
			orientationDialog.setAlwaysOnTop(true);
		}
		
		// With the virtual occlusion, the transform is the target's initial matrix, so both sides
		// share one frame. Otherwise the model's own orientation (identity when it has none) is
		// applied first, followed by a turn of −180° about Z.
		Transform3D tfx = new Transform3D();
		Transform3D orientation = new Transform3D();
		if(this.virtualOcclusionOptionSelected_)
			orientation = new Transform3D(getInitMatrix(this.targetSurfaceOverlayModel_));
		else
		{
			if(sm.getOrientation() != null)
				orientation = new Transform3D(sm.getOrientation());
			tfx.rotZ(Math.toRadians(-180));
		}
		
		tfx.mul(orientation);
					
		// if there already are other shapes in the view, get rid of them
		if(selectedGUI_.shapeTfGroup_.numChildren() > 0)
			selectedGUI_.shapeTfGroup_.removeAllChildren();
		
		// createSelectedGroup() reads this.selectedModel_, not sm, so callers assign the model to
		// selectedModel_ before calling this method, as every caller shown does.
		selectedBranchGroup_ = createSelectedGroup(tfx);
		selectedGUI_.shapeTfGroup_.addChild(selectedBranchGroup_);
		selectedGUI_.setSelectedSurfaceModel(sm, selectedTransformGroup_);
		if(this.GUICreated_)
			initSelectedCanvas(selectedGUI_);
		
		// Moves the mode from 0 to 1; the callers then also set mode_ to 1 explicitly.
		mode_++;
		
		if(targetBranchGroup_ != null&& selectedBranchGroup_ != null)
		{
			if(this.GUICreated_)
			{
				resetButtons();
				// Right after a new model is loaded only fitting is offered: Modify and Next stay
				// off until a fit has run.
				this.modifyAreasButton_.setEnabled(false);
				this.nextButton_.setEnabled(false);
			}
		}									
	}
	
	/**
	 * Maps the mode onto the help line and the two canvas labels. Modes 2, 4 and 6 clear the
	 * labels and ask the user to verify the fit, and mode 8 asks the user to finish. Data position
	 * 1 picks the upper-jaw color and upper help text, and any other value the lower-jaw ones.
	 * Both canvases must exist, so this is valid only when GUICreated_ is true.
	 */
	private void setHelpTexts(int mode)
	{
		RxLogWriter.LOG.error("mode_: " + mode_);
		// Select the model to import
		if(mode == 0)
		{
			targetCanvas_.setHelpText("", Color.BLACK);
			selectedCanvas_.setHelpText("", Color.BLACK);
			
			setHelpText(ResImg3D.HELP_SURGERY_IMPORT);
		}
		
		// Fit target occlusion to dental
		if(mode == 1)
		{
			selectedCanvas_.setHelpText(ResImg3D.L_SURGERY_TARGET_OCCLUSION, Color.decode(this.target_occlusion_color_));
			// In mode 1 the roles are swapped: the right view shows the target occlusion and the
			// left view the preoperative model, so the left label follows the target overlay's
			// data position.
			if(targetSurfaceOverlayModel_.getDataPosition() == 1)
			{
				targetCanvas_.setHelpText(ResImg3D.L_SURGERY_PREOPERATIVE, Color.decode(this.upper_color_));
				setHelpText(ResImg3D.HELP_SURGERY_FIT_TARGET_MODEL_TO_UPPER);
			}
			else
			{
				targetCanvas_.setHelpText(ResImg3D.L_SURGERY_PREOPERATIVE, Color.decode(this.lower_color_));
				setHelpText(ResImg3D.HELP_SURGERY_FIT_TARGET_MODEL_TO_LOWER);
			}
		}
		
		// Verify the fitting
		if(mode == 2 || mode == 4 || mode == 6)
		{
			targetCanvas_.setHelpText("", Color.BLACK);
			selectedCanvas_.setHelpText("", Color.BLACK);
			setHelpText(ResImg3D.HELP_SURGERY_VERIFY_FITTING);
		}
		
		// fit a dental model to the target occlusion
		if(mode == 3 || mode == 5)
		{
			targetCanvas_.setHelpText(ResImg3D.L_SURGERY_TARGET_OCCLUSION, Color.decode(this.target_occlusion_color_));
			// From mode 3 on, the left view holds the postoperative occlusion and the right view
			// the current model from modelsToBeFitted_, so the label follows the selected overlay.
			if(selectedSurfaceOverlayModel_.getDataPosition() == 1)
			{
				selectedCanvas_.setHelpText(ResImg3D.L_SURGERY_PREOPERATIVE, Color.decode(this.upper_color_));
				setHelpText(ResImg3D.HELP_SURGERY_FIT_UPPER_MODEL);
			}
			else
			{
				selectedCanvas_.setHelpText(ResImg3D.L_SURGERY_PREOPERATIVE, Color.decode(this.lower_color_));
				setHelpText(ResImg3D.HELP_SURGERY_FIT_LOWER_MODEL);
			}
		}
		
		// fit a dental model to the target occlusion
		if(mode == 7)
		{
			targetCanvas_.setHelpText(ResImg3D.L_SURGERY_TARGET_OCCLUSION, Color.decode(this.target_occlusion_color_));
			if(selectedSurfaceOverlayModel_.getDataPosition() == 1)
			{
				selectedCanvas_.setHelpText(ResImg3D.L_SURGERY_PREOPERATIVE, Color.decode(this.upper_color_));
				setHelpText(ResImg3D.HELP_SURGERY_FIT_UPPER_MODEL);
			}
			else
			{
				selectedCanvas_.setHelpText(ResImg3D.L_SURGERY_PREOPERATIVE, Color.decode(this.lower_color_));
				setHelpText(ResImg3D.HELP_SURGERY_FIT_LOWER_MODEL);
			}
		}
		
		// done, press OK
		if(mode == 8)
		{
			targetCanvas_.setHelpText("", Color.BLACK);
			selectedCanvas_.setHelpText("", Color.BLACK);
			setHelpText(ResImg3D.HELP_SURGERY_FINISH);
		}	
		// Both views are repainted so the new labels show at once.
		targetCanvas_.getView().repaint();
		selectedCanvas_.getView().repaint();
	}
	
	/**
	 * Builds the toolbar. With fileAdding, the import controls (path field, Browse, Select) come
	 * first; Fit, Modify Areas and Next follow in every case. The finished panel is made 7 pixels
	 * taller than its preferred height.
	 */
	private JPanel createControlPanel(boolean fileAdding)
	{
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
		controlPanel.setAlignmentY(TOP_ALIGNMENT);
		
		if(fileAdding)
		{	
			// File path view
			name_ = new JTextField(ResImg3D.MSG_STLIMPORT_FILENAME, 30);
			name_.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// STLImportName_ keeps the full path. The field then shows only the part after
					// the last slash or backslash, so C:\scans\jaw.stl is displayed as jaw.stl.
					STLImportName_ = new String(name_.getText());
					
					// find the last slash(position of last slash saved in pos)
					int pos = 0;
					for(int i = STLImportName_.length() - 1; i>1;i--)
						if((STLImportName_.charAt(i) == '\\') || (STLImportName_.charAt(i) == '/'))
						{ pos = i; break; }
	
					// set the name
					name_.setText(STLImportName_.substring(pos + 1, STLImportName_.length()));
			
					// process
					Thread loader = new Thread(new Runnable() 
					{
						public void run()
						{
							selectedModel_ = loadSTL(STLImportName_);
							if(selectedModel_ == null)
								return;
							selectedModel_.setShowTexture(false, null);
							selectedModel_.setSurfaceColor(SurgeryConstants.COLOR_MODEL_TARGET, null);
							addModelToView(selectedModel_);
							// The mode is forced to 1 after addModelToView(), whatever value it
							// had before.
							mode_ = 1;
							setHelpTexts(mode_);
						}
					});
					// Loading runs on a new thread, off the event thread. When loadSTL() returns
					// null it has already shown an error, and the mode and views stay unchanged.
					loader.start();
				}
			});
			// The field is pinned to 430 pixels wide and four pixels taller than its preferred
			// height in every size setting, so the box layout cannot stretch it.
			int h = name_.getPreferredSize().height + 4;
			this.name_.setMinimumSize(new Dimension(430, h));
			this.name_.setPreferredSize(new Dimension(430, h));
			this.name_.setMaximumSize(new Dimension(430, h));
			this.name_.setSize(new Dimension(430,h));
		
			// Button for opening the file dialog
			this.browseFilesButton_ = new JButton(ResImg3D.L_BROWSE + "...");
			this.browseFilesButton_.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae) 	
				{
					// open file open dialog
	
					RxFileFilter ff = new RxFileFilter(new String[] {"stl", "3oxz" });
					// Accepts STL files and .3oxz packages. The last used folder is kept in the
					// static importDir_, so it is shared by every instance until resetGUI() clears
					// it.
					File[] files;
					File importDir = null;
					if(SurgeryFittingDialog.importDir_ != null)
						importDir = new File(SurgeryFittingDialog.importDir_);
								
					files = UITools.openFileChooser(SurgeryFittingDialog.this, ff, importDir, ResImg3D.L_STLIMPORT, RxText.L_OPEN, true, true, false, false, true);

					// process the chosen file
					if (files != null  &&  files.length > 0) 
					{
						
						// Remember current folder for later calls
						SurgeryFittingDialog.importDir_ = files[0].getParent();
						
						String names = files[0].getAbsolutePath();	
						
						Object[] name_array;
						LinkedList<String> stl_fnames = new LinkedList<String>();
						LinkedList<String> stl_names = new LinkedList<String>();
						Object sel;
						File file;
						ZipFile zipFile = null;
						List fileHeaderList = null;
						int list_sel = 0;
						
						// A package extracted by an earlier browse is deleted first.
						// deleteTempFiles(true) waits for its worker thread because that thread
						// reads tempZipDir_ and STLImportName_ when it runs, and tempZipDir_ is
						// cleared on the next line.
						if (SurgeryFittingDialog.this.tempZipDir_ != null)
							deleteTempFiles(true);
						
						tempZipDir_ = null;
						
						if(names.toLowerCase().endsWith("3oxz"))
						{
							// Each package gets its own directory under java.io.tmpdir, named from
							// System.nanoTime().
							tempZipDir_ = Long.toString(System.nanoTime());
							try
							{
								zipFile = new ZipFile(names);
								names = null;
								// An encrypted package is opened with a password read from
								// KeyVault for the current user's token. Any failure there is
								// logged and rethrown as a ZipException, so it ends in the same
								// error dialog as an unreadable package.
								if (zipFile.isEncrypted())
								{
									try
									{
										zipFile.setPassword(KeyVault.getInstance().keyVaultGetKey("/client/cadcam/3shape/3oxz_default_password", PermissionTokenTool.getUser().getUserToken()));
									}
									catch (Exception e)
									{
										RxLogWriter.LOG.error("Could not read the 3shape 3oxz default password from key vault. " + e.toString());
										throw new ZipException("Zip Password Error");
									}
								}
								
								fileHeaderList = zipFile.getFileHeaders();
								
								// Only entries ending in .stl whose resolved path stays inside the
								// extraction directory are listed. stl_fnames holds their
								// extraction paths and stl_names their entry names, in matching
								// order.
								for (int i = 0; i < fileHeaderList.size(); i++)
								{
						    		FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
						    		if (fileHeader.getFileName().toLowerCase().endsWith(".stl") &&
						    			isInsideDirectory(new File(System.getProperty("java.io.tmpdir") + tempZipDir_), fileHeader.getFileName()))
						    		{
						    			String temp_name = System.getProperty("java.io.tmpdir") + 
														tempZipDir_ + FileTools.getFileSeparator() + fileHeader.getFileName();
						    			stl_fnames.add(temp_name);
						    			stl_names.add(fileHeader.getFileName());
						    		}
						    	}
							}
					    	catch (ZipException e)
					    	{
							   RxLogWriter.LOG.catching(e);
							   JOptionPane.showMessageDialog(SurgeryFittingDialog.this,
					                   e.getMessage(),
					                   ResImg3D.MSG_STLIMPORT_ERROR_READING_PACKAGE,
					                   JOptionPane.ERROR_MESSAGE);
							   browseFilesButton_.setSelected(false);
							   return;
					    	}
					    	
					    	// With several STL entries the user picks one by name, and its
					    	// position in the list selects both the extraction path and, later,
					    	// the header to extract. Cancelling returns without loading anything.
					    	if (stl_names.size() > 1)
					    	{
					    		name_array = stl_names.toArray();
					    		sel = JOptionPane.showInputDialog(SurgeryFittingDialog.this, 
					        		    ResImg3D.MSG_STLIMPORT_FROM_PACKAGE, 
					        		    ResImg3D.L_STLIMPORT_FROM_PACKAGE,
					                    JOptionPane.QUESTION_MESSAGE, 
					                    null, 
					        		    name_array, 
					        		    name_array[0]);
					    		
					    		if (sel == null) 
					    		{
					                return;
					    		}
					    		
					    		int c = 0;
					    		for (Object name : name_array)
					    		{
					    			if (name.equals(sel))
					    				break;
					    			c++;
					    		}
					    		
					    		list_sel = c;
					    		names = stl_fnames.get(c);
							}
					    	else if (stl_names.size() > 0)
					    	{
					    		// A single entry is taken without asking; a package with no entry
					    		// ends with an error dialog.
					    		names = stl_fnames.getFirst();
					    	}
							else
							{
								JOptionPane.showMessageDialog(SurgeryFittingDialog.this,
						                null,
						                ResImg3D.MSG_STLIMPORT_NO_FILES_IN_PACKAGE,
						                JOptionPane.ERROR_MESSAGE);
								browseFilesButton_.setSelected(false);
								return;
							}
							
							if ((zipFile != null) && (names != null))
							{
								FileHeader fileHeader = null;
								
								// The header is found again by the chosen entry name, and only
								// that one entry is extracted, into the package's temporary
								// directory.
								for (int i = 0; i < fileHeaderList.size(); i++)
								{
						    		fileHeader = (FileHeader) fileHeaderList.get(i);
						    		if (fileHeader.getFileName().equals(stl_names.get((list_sel))))
						    			break;
						    	}
								
								try
								{
									zipFile.extractFile(fileHeader, System.getProperty("java.io.tmpdir") + tempZipDir_);
								}
					    		catch (ZipException ex)
					    		{
					    			RxLogWriter.LOG.error(ex);
					    			browseFilesButton_.setSelected(false);
					    			JOptionPane.showMessageDialog(SurgeryFittingDialog.this,
					                        ex.getMessage(),
					                        ResImg3D.MSG_STLIMPORT_ERROR_EXTRACTING_PACKAGE,
					                        JOptionPane.ERROR_MESSAGE);
					    			return;
					    		}
							}
						}
						
						// From here names is either the chosen plain file path or the extracted
						// STL path. Putting it into name_ and calling that field's first action
						// listener reuses the field's load path.
						file = new File(names);
						
						// chosen file name
						comment_ = file.getName() ;
						// path put to the name text bar
						name_.setText(names);
						// automatically opens the chosen file (action listener of name_, the field which holds the file name)
						name_.getActionListeners()[0].actionPerformed(ae);
						browseFilesButton_.setSelected(false);
					}
				}
			});
			this.selectModelButton_ = new JButton(RxText.L_SELECT + "...");
			this.selectModelButton_.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// Picks a surface scan of the current patient from the database. Only a return
					// value of 0 continues; the image is then fetched again with pixels and
					// without a thumbnail before the SurfaceModel is built from it.
					SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(null, m_Module.m_ImagingProxy, m_Module.m_CPatient, true, true);
					sssd.setPreferredSize(new Dimension(400,400));
					sssd.setMinimumSize(new Dimension(400,400));
					sssd.setLocationRelativeTo(SurgeryFittingDialog.this);
					sssd.setVisible(true);
					if (sssd.getReturnValue() == 0) 
					{
						CImage cimage = sssd.getSelectedImage();
						
						if (cimage != null) 
						{ 
							try 
							{
								boolean getPixels = true;
								boolean getThumbnail = false;
								cimage = m_Module.m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
								SurfaceParams surfaceParams = new SurfaceParams();
								surfaceParams.setImageID(cimage.getImageID());
								surfaceParams.setName("");
								selectedModel_ = new SurfaceModel(cimage);
								addModelToView(selectedModel_);
								mode_ = 1;
								setHelpTexts(mode_);
								selectModelButton_.setSelected(false);
							}
							catch (Exception ex) 
							{ 
								// A failure is only printed; the mode and views stay as they were.
								selectModelButton_.setSelected(false);
								ex.printStackTrace(System.out);
							}
						}
					}
				}
			});
			
			controlPanel.add(name_);
			controlPanel.add(Box.createHorizontalStrut(10));
			controlPanel.add(this.browseFilesButton_);
			controlPanel.add(Box.createHorizontalStrut(10));
			controlPanel.add(this.selectModelButton_);
			controlPanel.add(Box.createHorizontalStrut(140));
		}
		
		
		AbstractAction action = new AbstractAction(ResImg3D.L_SURGERY_FIT_MODELS, null)
        {
            public void actionPerformed(ActionEvent e)
            {
            	// resetButtons() runs with the mode from before the fit, and fitAfterToBefore()
            	// then disables Fit, and Next after the last model, on its own.
            	resetButtons();
            	fitAfterToBefore();
            }
        };
        this.fitModelsButton_ = new JButton(action);
		this.fitModelsButton_.setOpaque(false);
		
		action = new AbstractAction(ResImg3D.L_NEXT, null)
        {
            public void actionPerformed(ActionEvent e)
            {
            	// At mode 2 the target occlusion has just been fitted: handleMode2() turns it into
            	// the postoperative occlusion target and picks the next mode, the left camera is
            	// re-aimed at the new targetCenter_, and fitting restarts from the first entry of
            	// modelsToBeFitted_. In later verify modes, Next moves on by one mode and one
            	// model. Both paths leave Next and Modify disabled until the next fit.
            	resetButtons();
            	if(mode_ == 2)
            	{
            		handleMode2();
            		
            		initTargetCanvas(targetGUI_);

            		browseFilesButton_.setEnabled(false);
                	selectModelButton_.setEnabled(false);
            		
                	// start from the first model to be fitted
                	currentModel_ = 0;
                	nextButton_.setEnabled(false);
					modifyAreasButton_.setEnabled(false);
					initCurrentMode();
            	}
            	else
            	{
            		mode_++;
            		setHelpTexts(mode_);
                	currentModel_++;
                	nextButton_.setEnabled(false);
					modifyAreasButton_.setEnabled(false);
					initCurrentMode();
            	}
            }
        };
        this.nextButton_ = new JButton(action);
		this.nextButton_.setOpaque(false);
		
		action = new AbstractAction(ResImg3D.L_SURGERY_MODIFY_AREAS, null)
        {
            public void actionPerformed(ActionEvent e)
            {
            	AbstractButton b = (AbstractButton)e.getSource();
            	// Undoes the view change of the last fit and steps mode_ back by one; see
            	// modifyAreas().
            	resetButtons();
            	modifyAreas();
            }
        };
        this.modifyAreasButton_ = new JButton(action);
        this.modifyAreasButton_.setOpaque(false);
        
		controlPanel.add(this.fitModelsButton_);
		controlPanel.add(Box.createHorizontalStrut(10));
		controlPanel.add(this.modifyAreasButton_);
		controlPanel.add(Box.createHorizontalStrut(10));
		controlPanel.add(this.nextButton_);
		controlPanel.add(Box.createHorizontalStrut(10));

		Dimension dim = new Dimension((int)controlPanel.getPreferredSize().getWidth(),
									  (int)(controlPanel.getPreferredSize().getHeight() + 7));
		controlPanel.setPreferredSize(dim);
		controlPanel.setMinimumSize(dim);
		return controlPanel;
	}
	
	
	/**
	 * Returns orientation × movement: the overlay's type-2 matrix (identity when missing) is
	 * applied first, then the head orientation in world (identity when missing). Both views place
	 * models with this matrix, and modelChangePerformed() divides it back out of the fitted
	 * transform.
	 */
	private Matrix4d getInitMatrix(CSurfaceOverlay cso)
	{
		Matrix4d movement_matrix = new Matrix4d();
        movement_matrix.setIdentity();
        if(cso.getMatrix(2) != null)
        	movement_matrix = cso.getMatrix(2);
        
        Matrix4d orientation = new Matrix4d();
        orientation.setIdentity();
        if(this.surgeryContainer_.getCephContainer().getHeadOrientationInWorld() != null)
        	orientation = this.surgeryContainer_.getCephContainer().getHeadOrientationInWorld();
        
        orientation.mul(movement_matrix);
        return orientation;
	}
	
	/**
	 * Makes the auto-fitting between two models.
	 */
	private void fitAfterToBefore()
	{
		// In the virtual path there is no ICP: autoFitModelToTarget() sets the transform and the
		// step is counted like a manual fit. Reaching mode 8 notifies the implant plan model that
		// the fitting matrices to the postoperative occlusion changed.
		if(this.virtualOcclusionOptionSelected_)
		{
			autoFitModelToTarget();
			this.fitModelsButton_.setEnabled(false);
			this.enableAreaModificationTools(false);
			
			// Next is disabled when the model just fitted is the last entry of modelsToBeFitted_.
			// Before handleMode2() the list is null and Next is left as it was.
			if(modelsToBeFitted_ != null && this.currentModel_ >= modelsToBeFitted_.size() - 1)
				this.nextButton_.setEnabled(false);
			
			this.mode_++;
			setHelpTexts(this.mode_);
			if(this.mode_ == 8)
				actionController_.getImplantPlanModel().fittingMatrixToPostOpOcclusionChanged();
		}
		else
		{
			if(this.targetModel_ == null)
			{
				JOptionPane.showMessageDialog(this.owner_,
			                ResImg3D.MSG_SURGERY_TARGET_MODEL_IS_MISSING,
			                ResImg3D.MSG_WARNING,
			                JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			else if(this.selectedModel_ == null)
			{
				JOptionPane.showMessageDialog(this.owner_,
			                ResImg3D.MSG_SURGERY_MODEL_TO_BE_FITTED_IS_MISSING,
			                ResImg3D.MSG_WARNING,
			                JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			else
			{
				// Each model's painted ROI is saved to targetTriangles_ or selectedTriangles_ so
				// modifyAreas() can restore it. The ROI is then turned into a fitting group
				// (BEFORE for the target, AFTER for the selected model), its points are copied,
				// and the group is cleared.
				if(this.targetGUI_.getSelectedSurfaceModel() != null && this.selectedGUI_.getSelectedSurfaceModel() != null)
				{	
					SurfaceModel smTarget = this.targetGUI_.getSelectedSurfaceModel();
					Point3d[] fittingGroupPointsTarget_ = null;
					Point3d[] fittingGroupPointsSelected_ = null;
					if(smTarget.getROITriangles() != null)
					{
						this.targetTriangles_ = new boolean[smTarget.getROITriangles().length];
						System.arraycopy(smTarget.getROITriangles(), 0, targetTriangles_, 0, targetTriangles_.length);
						smTarget.addROIToFittingGroup(null, SurfaceFitting.FITGroup.BEFORE.ordinal(), Color.BLUE);
						
						fittingGroupPointsTarget_ = new Point3d[smTarget.getFittingGroupPoints().length];
						System.arraycopy(smTarget.getFittingGroupPoints(), 0, fittingGroupPointsTarget_, 0, fittingGroupPointsTarget_.length);
						smTarget.clearFittingGroup(null);
					}
					
					SurfaceModel smSelected = this.selectedGUI_.getSelectedSurfaceModel();
					if(smSelected.getROITriangles() != null)
					{
						this.selectedTriangles_ = new boolean[smSelected.getROITriangles().length];
						System.arraycopy(smSelected.getROITriangles(), 0, selectedTriangles_, 0, selectedTriangles_.length);
						smSelected.addROIToFittingGroup(null, SurfaceFitting.FITGroup.AFTER.ordinal(), Color.GREEN);
	
						fittingGroupPointsSelected_ = new Point3d[smSelected.getFittingGroupPoints().length];
						System.arraycopy(smSelected.getFittingGroupPoints(), 0, fittingGroupPointsSelected_, 0, fittingGroupPointsSelected_.length);
						smSelected.clearFittingGroup(null);
					}
					
					// Both sides need at least one point. Otherwise a message is shown, Next and
					// Modify are disabled, and mode_ does not change.
					if(fittingGroupPointsTarget_ != null && fittingGroupPointsTarget_.length > 0 && 
					   fittingGroupPointsSelected_ != null && fittingGroupPointsSelected_.length > 0)
					{
						// remove the selected group from its own view, it is added to the target view below
						this.selectedGUI_.shapeTfGroup_.removeAllChildren();
						
						// initTransform_ records the transform from before the centroid shift and
						// ICP, so modifyAreas() can put the model back.
						Transform3D tfx = new Transform3D();
						this.selectedTransformGroup_.getTransform(tfx);
						initTransform_ = new Transform3D(tfx);
						
						// move the center of the selected points onto the center of the target points
						Transform3D tempTfx = new Transform3D();
						this.selectedTransformGroup_.getTransform(tempTfx);
						// Both centroids are taken in world coordinates, each point passed through
						// its group's transform. The new transform is T_targetCentre ·
						// T_selectedCentre⁻¹ · tfx. For example, a selected centroid at (10,0,0)
						// and a target centroid at (0,5,0) shift the model by (−10,5,0), so ICP
						// starts with the two point sets overlapping.
						Vector3d center = findCenterOfSelectedPoints(fittingGroupPointsSelected_, tempTfx);
						Transform3D selectedCenter = new Transform3D();
						selectedCenter.setTranslation(new Vector3d(center));
						selectedCenter.invert();
						
						tempTfx = new Transform3D();
						this.targetTransformGroup_.getTransform(tempTfx);
						center = findCenterOfSelectedPoints(fittingGroupPointsTarget_, tempTfx);
						Transform3D targetCenter = new Transform3D();
						targetCenter.setTranslation(new Vector3d(center));
						
						tfx.mul(selectedCenter, tfx);
						tfx.mul(targetCenter, tfx);
						
						this.selectedTransformGroup_.setTransform(tfx);
						// The selected group was detached from the right view above because a Java
						// 3D node can have only one parent; it is now drawn over the target in the
						// left view.
						targetGUI_.shapeTfGroup_.addChild(selectedBranchGroup_);
						// fit after to before using the selected points
						InitAndRunICP icp = new InitAndRunICP(fittingGroupPointsTarget_, null, targetTransformGroup_,
																fittingGroupPointsSelected_, null, selectedTransformGroup_);
						// ICP works on the two point arrays and the two transform groups, and the
						// action controller is handed to it before the run.
						icp.setActionController(this.actionController_);
						icp.onFitAfterToBefore(true);	
	
						this.fitModelsButton_.setEnabled(false);
						this.enableAreaModificationTools(false);
						
						if(modelsToBeFitted_ != null && this.currentModel_ >= modelsToBeFitted_.size() - 1)
							this.nextButton_.setEnabled(false);
						
						this.mode_++;
						setHelpTexts(this.mode_);
					}
					else
					{
						JOptionPane.showMessageDialog(owner_,
					                ResImg3D.MSG_SURGERY_BOTH_MODELS_MUST_CONTAIN_POINTS,
					                ResImg3D.MSG_WARNING,
					                JOptionPane.INFORMATION_MESSAGE);
						
						this.nextButton_.setEnabled(false);
						this.modifyAreasButton_.setEnabled(false);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Builds a group with the first upper model in green and the first lower model in blue. Each
	 * is placed by the inverse of its jaw's fitting matrix conjugated by J, where J flips Z and
	 * shifts it by zSize·pixelSize.
	 */
	private BranchGroup DEBUG_addModelsToSelected()
	{
		SurfaceModel tempUpper = new SurfaceModel(upperModels_.getFirst());
		tempUpper.setSurfaceColor(Color.GREEN, null);
		Shape3D shapeUpper = tempUpper.getShape3D();
		Appearance apUpper = createAppearance(Color.GREEN);
		shapeUpper.setAppearance(apUpper);
		
		SurfaceModel tempLower = new SurfaceModel(lowerModels_.getFirst());
		tempLower.setSurfaceColor(Color.BLUE, null);
		Shape3D shapeLower = tempLower.getShape3D();
		Appearance apLower = createAppearance(Color.BLUE);
		shapeLower.setAppearance(apLower);
		
		Matrix4d J3DToSliceFrame = new Matrix4d();
		J3DToSliceFrame.setIdentity();
		J3DToSliceFrame.m22 = -1;
		Matrix4d offset = new Matrix4d();
	    offset.setIdentity();
	    offset.m23 = this.surgeryContainer_.getRootSegment().getRootSizeZ() * this.surgeryContainer_.getRootSegment().getPixelSize_mm();
        J3DToSliceFrame.mul(offset, J3DToSliceFrame);
	    
        Matrix4d fittingMatrixUpper = getFittingMatrix(1);
        fittingMatrixUpper.mul(fittingMatrixUpper, J3DToSliceFrame);
        fittingMatrixUpper.mul(J3DToSliceFrame, fittingMatrixUpper);
        fittingMatrixUpper.invert();
        
	    Matrix4d fittingMatrixLower = getFittingMatrix(2);
	    fittingMatrixLower.mul(fittingMatrixLower, J3DToSliceFrame);
	    fittingMatrixLower.mul(J3DToSliceFrame, fittingMatrixLower);
	    fittingMatrixLower.invert();
	    
	    TransformGroup tempTransformGroupUpper = new TransformGroup(new Transform3D(fittingMatrixUpper));
	    tempTransformGroupUpper.addChild(shapeUpper);
	    
	    TransformGroup tempTransformGroupLower = new TransformGroup(new Transform3D(fittingMatrixLower));
	    tempTransformGroupLower.addChild(shapeLower);
	    
	    BranchGroup tempBg = new BranchGroup();
	    tempBg.setCapability(BranchGroup.ALLOW_DETACH);
	    tempBg.addChild(tempTransformGroupUpper);
	    tempBg.addChild(tempTransformGroupLower);
	    return tempBg;
	}
	
	/**
	 * Calculates the center of the given points after the given transform has been applied.
	 */
	private Vector3d findCenterOfSelectedPoints(Point3d[] points, Transform3D tfx)
	{
		// Plain mean of the transformed points. An empty array would divide by zero and give NaN
		// coordinates, so it is called only with non-empty arrays, as fitAfterToBefore() checks.
		double x = 0, y = 0, z = 0;
		for(Point3d p : points)
		{
			Point3d pTmp = new Point3d(p);
			tfx.transform(pTmp);
			x += pTmp.x;
			y += pTmp.y;
			z += pTmp.z;
		}
		x /= points.length;
		y /= points.length;
		z /= points.length;
		
		return new Vector3d(x, y, z);
	}
	
	/**
	 * Lets the user modify the ROIs of the models again. Restores the ROIs and the transform used before the last fitting.
	 */
	private void modifyAreas()
	{
		// Reverses the view part of fitAfterToBefore(). The selected group moves back from the
		// left view to the right one, both ROIs saved before the fit are painted again, and the
		// pre-fit transform is restored. newMoveToPostopOcclusionMatrices_ is not touched here.
		if(targetGUI_.getSelectedSurfaceModel() != null && selectedGUI_.getSelectedSurfaceModel() != null)
		{	
			// first remove the selected group from the target view
			targetGUI_.shapeTfGroup_.removeChild(selectedBranchGroup_);
			// restore the target ROI
			SurfaceModel smTarget = targetGUI_.getSelectedSurfaceModel();
			if(this.targetTriangles_ != null)
				smTarget.addPointsToROI(null, targetTriangles_, false, targetGUI_.m_ROIColor);
			
			// then the selected ROI
			SurfaceModel smSelected = selectedGUI_.getSelectedSurfaceModel();
			
			if(this.selectedTriangles_ != null)
				smSelected.addPointsToROI(null, selectedTriangles_, false, selectedGUI_.m_ROIColor);
			
			if(initTransform_ != null)
				selectedTransformGroup_.setTransform(initTransform_);
				
			selectedGUI_.shapeTfGroup_.addChild(selectedBranchGroup_);
			
			this.nextButton_.setEnabled(false);
			this.modifyAreasButton_.setEnabled(false);
			
			// Going back one mode returns to the fitting step of the same model, e.g. from 4 to 3.
			mode_--;
			setHelpTexts(mode_);
		}
	}
	
	/**
	 * Colors the selected model by its distance to the target in their current placements. Returns
	 * -1 without a selected model, -2 without a target, 0 if the deviation calculation throws, and
	 * 1 on success. The meshes are copied point by point before they are transformed, so the
	 * models' own vertices are not moved.
	 */
	private int showDeviationMap()
	{
		long timer = System.currentTimeMillis();

		if(selectedGUI_.getSelectedSurfaceModel() == null)
		{
			return -1;
		}

		if(targetGUI_.getSelectedSurfaceModel() == null)
		{
			return -2;
		}

		//surface models
		SurfaceModel smP = selectedGUI_.getSelectedSurfaceModel();
		SurfaceModel smX = targetGUI_.getSelectedSurfaceModel();
		
		//original models
		Point3f[] pOrig = smP.getMesh();
		Point3f[] xOrig = smX.getMesh();
		smP.getNormals();

		//create copies for modifications
		Point3f[] p = new Point3f[pOrig.length];
		Point3f[] x = new Point3f[xOrig.length];
		for(int i = 0; i < pOrig.length; i++)
			p[i] = new Point3f(pOrig[i]);
		for(int i = 0; i < xOrig.length; i++)
			x[i] = new Point3f(xOrig[i]);
		
		//transform copies to current orientation
		Transform3D pTfx = new Transform3D();
		this.selectedTransformGroup_.getTransform(pTfx);
		Transform3D xTfx = new Transform3D();
		this.targetTransformGroup_.getTransform(xTfx);
		
		for(int i=0; i<p.length;i++)
		{
			if(p[i]!=null)
				pTfx.transform(p[i]);
		}
			
		for(int i = 0; i < x.length; i++)
		{
			if(x[i] != null)
				xTfx.transform(x[i]);
		}
		
		//create surface deviation calculator to calculate deviation between selected and target surfaces
		try
		{
			SurfaceDeviationCalculatorF sdc = new SurfaceDeviationCalculatorF(smP, p, smX, x, timer);

			//setup the coloring of surface P
			BufferedImage deviationPalette = SurfaceDeviationCalculatorF.getVerticalDeviationColorMapBeforeAfter();
			targetGUI_.m_Canvas.deviationScaleImage_ = getDeviationScaleImage(deviationPalette);
			Color3f[] colors = sdc.getBeforeAfterColorArray(0, 0.5, null);

			if(colors != null)
				smP.setSurfaceColors(colors, null);
		}
		catch(Exception ex)
		{
			return 0;
		}
		
		p = null;
		x = null;
		
		return 1;
	}
	
	/**
	 * Scales the palette into a 20×200 image with alpha for the target canvas's deviation scale.
	 */
	private BufferedImage getDeviationScaleImage(BufferedImage deviationPalette)
	{
		int w = 20; 
		int h = 200;

		BufferedImage resImage = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);

		Graphics2D g2d = (Graphics2D) resImage.getGraphics();
		g2d.drawImage(deviationPalette, 0, 0, w, h, null);
		g2d.setColor(Color.BLACK);
		
		g2d.dispose();

		return resImage;
	}
	
	/**
	 * Creates the postoperative occlusion overlay from the fitted selected model and adds it to the view of the target segment.
	 * 
	 * @return The surface overlay model of the postoperative occlusion.
	 */
	private SurfaceOverlayModel createPostOpOcclusionModel()
	{
		// Builds a new overlay of type 11 from the fitted right-hand model. Its data position is 2
		// for operation type 2 and 1 otherwise. Its comment is the imported file name, or the
		// target-occlusion label when nothing was imported.
		SurfaceModel sm = selectedGUI_.getSelectedSurfaceModel();
		SurfaceOverlay surf =  new SurfaceOverlay();
		surf.setOverlayType(11);
		surf.setModel(ResImg.L_DENTAL_MODEL);
		surf.setColor(SurgeryConstants.COLOR_MODEL_TARGET.getRGB());
		if(this.selectedOperationType_ == 2)
			surf.setDataPosition(2);
		else
			surf.setDataPosition(1);
		
		if(comment_ != null)
		{
			File file = new File(comment_);
			String comment = file.getName();
			surf.setCommentText(comment);
		}
		else
			surf.setCommentText(ResImg3D.L_SURGERY_TARGET_OCCLUSION);
		
		// get transform from the selected model's transform group
		Transform3D fitting_result = new Transform3D();
		// The fitted group transform T includes the head orientation O from getInitMatrix(), so
		// O⁻¹·T is applied to each vertex. If the new overlay has no type-2 matrix,
		// getInitMatrix() later returns O for it and the mesh is shown exactly where it was
		// fitted.
		selectedTransformGroup_.getTransform(fitting_result);
		// make the transform into a matrix
		Matrix4d fitting_matrix = new Matrix4d();
		fitting_result.get(fitting_matrix);
		// get the orientation matrix and invert it
		Matrix4d orientation_matrix = this.surgeryContainer_.getCephContainer().getHeadOrientationInWorld();
		if(orientation_matrix == null)
		{
			orientation_matrix = new Matrix4d();
			orientation_matrix.setIdentity();
		}
		orientation_matrix.invert();
		// remove the orientation from the fitting matrix
		fitting_matrix.mul(orientation_matrix, fitting_matrix);
		
		// clone the vertices to a new array
		Point3f[] new_mesh = new Point3f[sm.getMesh().length];
		// a new mesh array using floats
		float[] new_mesh_f = new float[(sm.getMesh().length) * 3];
		// populate the array
		System.arraycopy(sm.getMesh(), 0, new_mesh, 0, new_mesh.length);
		
		// new_mesh_f interleaves x, y and z per vertex, so vertex i fills slots 3i to 3i+2; a null
		// vertex leaves its three slots at zero.
		for (int i = 0; i < new_mesh.length; i++) 
		{
			if (new_mesh[i] != null) 
			{
				// transform the individual vertices of the array
				fitting_matrix.transform(new_mesh[i]);
				// put the points in the float array
				new_mesh_f[3 * i] = (float) new_mesh[i].x;
				new_mesh_f[3 * i + 1] = (float) new_mesh[i].y;
				new_mesh_f[3 * i + 2] = (float) new_mesh[i].z;
			}
		}
		
		int[] indices = new int[sm.getIndices().length];
		System.arraycopy(sm.getIndices(), 0, indices, 0, indices.length);
		// get the normals and color arrays as floats
		float[] normals = new float[sm.getNormalsF().length];
		System.arraycopy(sm.getNormalsF(), 0, normals, 0, normals.length);
		float[] colors = new float[sm.getSurfaceColorsF().length];
		System.arraycopy(sm.getSurfaceColorsF(), 0, colors, 0, colors.length);
		
		CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
		csurf.setId(SurgeryOperators.getNewId());
		csurf.setVertices(new_mesh);
		csurf.setVerticesF(new_mesh_f);
		csurf.setNormalsF(normals);
		csurf.setSurfaceColorsF(colors);
		csurf.setAllIndices(indices);
		csurf.setVisible(true);
		csurf.setBelongsToRoot(false);
		
		// The owner segment's type is recorded so handleMode2() and addTargetToDatabase() can look
		// the segment up again. The overlay is then shown under targetSegment_ with its surgery
		// transform updated.
		this.finalTargetOfTargetModel_ = targetSegment_.getType();
		SurfaceOverlayModel surfModel = ui_.getRenderingPanel().addSurfaceOverlayModelToView(targetSegment_, csurf, true, false);
		surfModel.getBranchGroupSurgery();
		surfModel.updateSurgeryTransform(targetSegment_);
		
		return surfModel;
	}
	
	/**
	 * Saves the postoperative occlusion under the segment whose type is in
	 * finalTargetOfTargetModel_ and shows it there. A failure while saving is logged and the
	 * method goes on, so the overlay is still added to the segment and the view.
	 */
	private SurfaceOverlayModel addTargetToDatabase(CSurfaceOverlay csurf)
	{
		CBoneSegment targetOcclusionOwner = 
			this.surgeryContainer_.getCephContainer().getSpecificSegment(finalTargetOfTargetModel_);
		try
		{
			String modelFilePath = SegmentTreeDataPersistence.saveVerticesFileToDb(imagingProxy_, 
					targetOcclusionOwner, csurf, 0, 1.0);
			
			csurf.getSurfaceOverlay().setOriginalFile(modelFilePath);
			csurf.setVisible(false);
			// The overlay is inserted into the container only when the owner has a positive image
			// ID; the value returned by insertNewSurfaceOverlay() is used from then on.
			if(targetOcclusionOwner.getImageID() > 0)
			{
				csurf.setImageID(targetOcclusionOwner.getImageID());
				csurf = this.surgeryContainer_.insertNewSurfaceOverlay(csurf);
			}
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
		}
		
		// The owner's existing type-11 overlays are taken out of the view. Those whose status is
		// not 1 are written back through the imaging proxy, with each failure logged on its own so
		// one error does not stop the rest.
		int limitType = 11;
		ArrayList<CSurfaceOverlay> updatedCSOs = this.surgeryContainer_.removeSegmentModelsFromView(targetOcclusionOwner, limitType, true);
		if(updatedCSOs != null && !updatedCSOs.isEmpty())
		{
			Iterator<CSurfaceOverlay> surfIter = updatedCSOs.iterator();
			while(surfIter.hasNext())
			{
				CSurfaceOverlay existingSurf = surfIter.next();
				if(existingSurf.getType() == limitType && existingSurf.getSurfaceOverlay().getStatus() != 1)
				{
					try
					{
						m_Module.m_ImagingProxy.upsertCSurfaceOverlay(existingSurf, false);
					}
					catch (Exception e)
					{
						RxLogWriter.LOG.catching(e);
					}
				}
			}
		}
		
		targetOcclusionOwner.addSurfaceOverlay(csurf);
		
		SurfaceOverlayModel surfModel = ui_.getRenderingPanel().addSurfaceOverlayModelToView(targetOcclusionOwner, csurf, true, true);
		surfModel.updateSurgeryTransform(targetOcclusionOwner);
		// The new model is registered as a listener of the owner segment, and the tree is
		// refreshed so the entry appears.
		targetOcclusionOwner.addListenerObject(surfModel);
		
		ui_.refreshTreeNow();
		
		return surfModel;
	}
	
	/**
	 * The user presses the OK button. Applies the fitting results.
	 */
	protected void onOK()
	{
		// finish() returns at once; the writing and the dispose happen on its background thread.
		finish();
	}
	
	/**
	 * The user presses the cancel button. Removes the model change listener, resets the dialog and closes it.
	 */
	public void onCancel()
	{
		// The listener is removed first so later events cannot update this dialog's matrices; a
		// cancel writes no matrices to the segments.
		actionController_.removeModelChangeListener(this);
		resetButtons();
		resetGUI();
	
    	super.onCancel();
    	ui_.resetRenderingPanels();
	}

	/**
	 * Resets all the variables used.
	 */
	private void resetGUI() 
	{
		// Also clears the static importDir_, so the next dialog opens the file chooser without a
		// remembered folder.
		this.initTransform_ = null;
		this.targetGUI_.shapeTfGroup_.removeAllChildren();
		this.targetGUI_.setSelectedSurfaceModel(null, null);
		this.selectedGUI_.shapeTfGroup_.removeAllChildren();
		this.selectedGUI_.setSelectedSurfaceModel(null, null);
		this.STLImportName_ = null;
		this.comment_ = null;
		this.tempZipDir_ = null;
		SurgeryFittingDialog.importDir_ = null;
		this.targetModel_ = null;
		this.targetBranchGroup_ = null;
		this.targetTransformGroup_ = null;
		this.targetTriangles_ = null;
		this.selectedModel_ = null;
		this.selectedBranchGroup_ = null;
		this.selectedTransformGroup_ = null;
		this.selectedTriangles_ = null;
	}
	
	/**
	 * Enables or disables the buttons that allow the user to start ROI drawing.
	 * 
	 * @param value - True for enabling the buttons.
	 */
	private void enableAreaModificationTools(boolean value)
	{
		// Enabling also selects the ROI paintbrush and puts both canvases in paint mode. Disabling
		// switches both canvases to view mode, so nothing can be painted while a fit result is
		// shown.
		if(value)
		{
			this.targetGUI_.m_ROIPaintbrush.setEnabled(true);
			this.targetGUI_.m_EraserPaintbrush.setEnabled(true);
			this.targetGUI_.m_RemoveGrouping.setEnabled(true);
			this.targetGUI_.m_ROIPaintbrush.setSelected(true);
			this.targetGUI_.setCanvasToPaintMode();
			
			this.selectedGUI_.m_ROIPaintbrush.setEnabled(true);
			this.selectedGUI_.m_EraserPaintbrush.setEnabled(true);
			this.selectedGUI_.m_RemoveGrouping.setEnabled(true);
			this.selectedGUI_.m_ROIPaintbrush.setSelected(true);
			this.selectedGUI_.setCanvasToPaintMode();
		}
		else
		{
			this.targetGUI_.m_ROIPaintbrush.setEnabled(false);
			this.targetGUI_.m_EraserPaintbrush.setEnabled(false);
			this.targetGUI_.m_RemoveGrouping.setEnabled(false);
			this.targetGUI_.m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
			
			this.selectedGUI_.m_ROIPaintbrush.setEnabled(false);
			this.selectedGUI_.m_EraserPaintbrush.setEnabled(false);
			this.selectedGUI_.m_RemoveGrouping.setEnabled(false);
			this.selectedGUI_.m_Canvas.setGUIMode(RxCanvas3D.GUIMode.VIEW);
		}
	}
	
	/**
	 * Loads a .stl file from disk and creates a surface model for it.
	 *  
	 * @param file The name(path) of the stl file.
	 * @return A newly instantiated SurfaceModel object, or null if the file could not be read
	 */
	private SurfaceModel loadSTL(String file)
	{
		// Reads the file as overlay type 4 through RxVersionConverter and names the model with the
		// target-occlusion label. A null result shows an error dialog and returns null.
		int surfaceOverlayType = 4;
		
		CImage surfaceModelData = RxVersionConverter.loadCImageFromOrigFile(file, surfaceOverlayType);
	
		if(surfaceModelData != null)
		{
			SurfaceModel sm = new SurfaceModel(surfaceModelData);
			sm.setName(ResImg3D.L_SURGERY_TARGET_OCCLUSION );
			return sm;
		}
		else
		{
			JOptionPane.showMessageDialog(this,
	                null,
	                ResImg3D.MSG_COULD_NOT_READ_STL,
	                JOptionPane.ERROR_MESSAGE);
		}
		return null;
	}
	
	/**
	 * Resolves the entry against dir and compares canonical paths: sub/a.stl passes, while an
	 * entry whose ../ parts lead out of dir fails. The separator appended to the base stops a
	 * sibling directory whose name starts with dir's name from matching. An IOException counts as
	 * outside.
	 */
	private static boolean isInsideDirectory(File dir, String entryName)
	{
		try
		{
			String base = dir.getCanonicalPath() + File.separator;
			return new File(dir, entryName).getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Deletes the extracted STL named by STLImportName_ and then the package directory, on a
	 * worker thread; File.delete() removes a directory only when it is empty. With wait set, the
	 * caller blocks until the thread ends, and an interrupt ends the wait but not the deletion.
	 * Errors are only logged.
	 */
	private void deleteTempFiles(boolean wait)
	{
		if(tempZipDir_ != null)
		{
			Thread cleanup = new Thread(new Runnable()
			{
				public void run()
				{
					try 
					{
						File f = new File(STLImportName_);
						f.delete();
					    f = new File(System.getProperty("java.io.tmpdir") + tempZipDir_);
					    if(f.exists())
					    	RxLogWriter.LOG.debug("SurgeryFittingDialog:clear:deleting temp zip:" + f.getAbsolutePath());
					    f.delete();
					}
					catch (Exception ex)
					{
						RxLogWriter.LOG.error(ex);
					}
				}
				
			});
			cleanup.start();
			if(wait)
				try {cleanup.join();} catch (InterruptedException e1) {}
		}
		else
			RxLogWriter.LOG.debug("SurgeryFittingDialog:clear:no temp zip to delete");
	}
	
	@Override
	public void modelChangePerformed(ModelChangeEvent event) 
	{
		// Only events with ID 43 are used. The selected group's transform T becomes O⁻¹·T·M⁻¹,
		// where M is the current overlay's type-2 matrix and O the head orientation, each identity
		// when missing. A model still at its initial placement O·M therefore yields identity. The
		// newest matrix per overlay replaces any earlier one.
		int id = event.getID();
		if(id == 43) 
		{
			if(selectedTransformGroup_ == null) return;
			
			Transform3D tfx = new Transform3D();
			selectedTransformGroup_.getTransform(tfx);
			Matrix4d fitting_matrix = new Matrix4d();
			tfx.get(fitting_matrix);

			Matrix4d movement_matrix_inv = new Matrix4d();
			movement_matrix_inv.setIdentity();
			
			if(selectedSurfaceOverlayModel_.getMatrix(2) != null)
				movement_matrix_inv = selectedSurfaceOverlayModel_.getMatrix(2);
			movement_matrix_inv.invert();
			
			Matrix4d orientation_matrix = this.surgeryContainer_.getCephContainer().getHeadOrientationInWorld();
			if(orientation_matrix == null)
			{
				orientation_matrix = new Matrix4d();
				orientation_matrix.setIdentity();
			}
			Matrix4d orientation_matrix_inv = new Matrix4d(orientation_matrix);
			orientation_matrix_inv.invert();
			
			fitting_matrix.mul(fitting_matrix, movement_matrix_inv);
			fitting_matrix.mul(orientation_matrix_inv, fitting_matrix);
			newMoveToPostopOcclusionMatrices_.put(selectedSurfaceOverlayModel_, fitting_matrix);
			RxLogWriter.LOG.debug("Surgery occlusion fitting target updated, mode_ = " + mode_);
			
			// This is the only place that enables OK, and it does so once mode_ has reached 8.
			if(this.m_ButtonOK != null && this.mode_ >= 8)
				this.m_ButtonOK.setEnabled(true);
		}
	}
	
	/**
	 * Builds a lit material from the color, with white highlights and low shininess. Culling is
	 * off and back-face normals are flipped, so both sides of a mesh are drawn lit. The material's
	 * components stay readable and writable after the appearance goes live.
	 */
	public static Appearance createAppearance(Color color)
	{
		Appearance ap = new Appearance();
		ap.setCapability(3);
		Material material = new Material();
		
		Color3f ambientColor = new Color3f(color);
		Color3f diffuseColor = new Color3f(color);
		Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);
		
		material.setAmbientColor(ambientColor);
		material.setDiffuseColor(diffuseColor);
        material.setSpecularColor(specularColor);
        material.setShininess(5.0f);
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		ap.setMaterial(material);
		
		PolygonAttributes polygonAtt = new PolygonAttributes();
		polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
		polygonAtt.setBackFaceNormalFlip(true);
		polygonAtt.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		ap.setPolygonAttributes(polygonAtt);
		
		RenderingAttributes ra = new RenderingAttributes();
		ra.setIgnoreVertexColors(false);
		
		ColoringAttributes coloringAtt = new ColoringAttributes();
		coloringAtt.setShadeModel(ColoringAttributes.NICEST);
		ap.setColoringAttributes(coloringAtt);
		
		return ap;
	}
	
	/**
	 * Works only with exactly one upper and one lower model and does nothing otherwise. The merged
	 * mesh becomes the model to fit, and the help texts are refreshed when that succeeded.
	 */
	public void createTargetModelFromModels()
	{
		if(this.upperModels_ != null && this.upperModels_.size() == 1 && 
		   this.lowerModels_ != null && this.lowerModels_.size() == 1)
		{
			SurfaceModel upperModel = new SurfaceModel(upperModels_.getFirst());
			SurfaceModel lowerModel = new SurfaceModel(lowerModels_.getFirst());
			createTargetModelFromModels(upperModel, lowerModel);
			if(selectedModel_ != null)
				setHelpTexts(mode_);
			this.selectModelButton_.setSelected(false);
		}
	}
	
	/**
	 * Merges the upper and lower jaw meshes into one overlay of type 11 that serves as the target
	 * occlusion. Each mesh is first taken back through its jaw's fitting matrix, then the lower
	 * mesh is appended after the upper one. With 1000 upper and 800 lower vertices, meshF holds
	 * 1800 points and every lower index is raised by 1000, so lower index 0 refers to meshF[1000].
	 */
	private void createTargetModelFromModels(SurfaceModel upperModel, SurfaceModel lowerModel)
	{
		ArrayList<Point3f[]> allMeshes = new ArrayList<Point3f[]>();
	    ArrayList<int[]> allIndices = new ArrayList<int[]>();
	    
	    // the models need to be in the original position
		Point3f[] upperMesh = turnVerticesToOriginalPosition(getFittingMatrix(1), upperModel.getMesh());
		int[] upperIndices = upperModel.getAllIndices();
		Point3f[] lowerMesh = turnVerticesToOriginalPosition(getFittingMatrix(2), lowerModel.getMesh());
		int[] lowerIndices = lowerModel.getAllIndices();
		
		allIndices.add(upperIndices);
		allMeshes.add(upperMesh);
		allIndices.add(lowerIndices);
		allMeshes.add(lowerMesh);
		
		int numOfVertices = 0;
		int numOfIndices = 0;
		
		for (int i = 0; i < allMeshes.size(); i++) 
		{
			numOfVertices += allMeshes.get(i).length;
			numOfIndices += allIndices.get(i).length;
		}
		
		int[] indices = new int[numOfIndices];
		Point3f[] meshF = new Point3f[numOfVertices];
		
		int lastIndex = 0;
		for (int i = 0; i < allMeshes.size(); i++) 
		{
			int count = allMeshes.get(i).length;
			System.arraycopy(allMeshes.get(i), 0, meshF, lastIndex, count);
			lastIndex = count;
		}
		
		lastIndex = 0;
		for (int i = 0; i < allIndices.size(); i++) 
		{
			int addToIndex = 0;
			if(i>=1)
			    addToIndex = allMeshes.get(i-1).length;
			for(int j = 0; j < allIndices.get(i).length; j++)
				allIndices.get(i)[j] += addToIndex;
			int count = allIndices.get(i).length;
			System.arraycopy(allIndices.get(i), 0, indices, lastIndex, count);
			lastIndex = count;
		}
		
		SurfaceOverlay surf = new SurfaceOverlay();
		surf.setOverlayType(11);
		surf.setModel(ResImg.L_DENTAL_MODEL);
		surf.setColor(SurgeryConstants.COLOR_MODEL_TARGET.getRGB());
		if(this.selectedOperationType_ == 2)
			surf.setDataPosition(2);
		else
			surf.setDataPosition(1);
		
		if(comment_ != null)
		{
			File file = new File(comment_);
			String comment = file.getName();
			surf.setCommentText(comment);
		}
		else
			surf.setCommentText(ResImg3D.L_SURGERY_TARGET_OCCLUSION);
		
		float[] new_mesh_f = new float[(meshF.length) * 3];
		
		for (int i = 0; i < meshF.length; i++) 
		{
			if (meshF[i] != null) 
			{
				// put the points in the float array
				new_mesh_f[3 * i] = (float) meshF[i].x;
				new_mesh_f[3 * i + 1] = (float) meshF[i].y;
				new_mesh_f[3 * i + 2] = (float) meshF[i].z;
			}
		}
		
		CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
		csurf.setId(SurgeryOperators.getNewId());
		csurf.setVertices(meshF);
		csurf.setVerticesF(new_mesh_f);
		csurf.setAllIndices(indices);
		csurf.setVisible(true);
		csurf.setBelongsToRoot(false);
		
		// The merged overlay is moved into the fitting frame of the jaw that owns the current
		// target. It is assigned to selectedModel_ before addModelToView(), which reads that
		// field, and mode_ ends at 1.
		CSurfaceOverlay targetOcclusionCSurf = turnVerticesToFittingPosition(this.targetModel_.getCSurfaceOverlay(), csurf);
		
		selectedModel_ = new SurfaceModel(targetOcclusionCSurf);
		if(selectedModel_ != null)
		{
			addModelToView(selectedModel_);
			mode_ = 1;
		}
	}
	
	/**
	 * Set in turnVerticesToFittingPosition() to the fitting matrix of the jaw that owns the target
	 * model.
	 */
	private Matrix4d fittingMatrix_target_to_cbct = null;
	
	/**
	 * The jaw is chosen by whether the target's owner segment belongs to the maxilla: position 1
	 * if so, 2 otherwise. That matrix is stored on the occlusion overlay as type 1, and
	 * SurfaceOverlayModel converts the vertices using the root's pixel size and the last slice
	 * index zSize − 1.
	 */
	private CSurfaceOverlay turnVerticesToFittingPosition(CSurfaceOverlay targetModel, CSurfaceOverlay targetOcclusion)
	{
		CBoneSegment owner = this.surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(targetModel.getId());
		boolean isUpper = SurgeryOperators.segmentBelongsToMaxilla(owner);
		if(isUpper)
			fittingMatrix_target_to_cbct = getFittingMatrix(1);
    	else
    		fittingMatrix_target_to_cbct = getFittingMatrix(2);


         targetOcclusion.setMatrix(fittingMatrix_target_to_cbct, 1);
		   
         CBoneSegment root = surgeryContainer_.m_rootSegment;
         double pixelSize = root.getPixelSizeMM();
         int zSize = root.getRootSizeZ();
         
		SurfaceOverlayModel surfModel = new SurfaceOverlayModel(targetOcclusion, pixelSize);
		surfModel.setImplantPlanModel(surgeryContainer_.m_ImplantPlanModel);
	    MeshObject meshobj = new MeshObject(pixelSize, zSize - 1, surfModel.getMovementMatrix());
	    surfModel.convertVerticesToFittingPosition(zSize - 1, pixelSize, meshobj, false, true);
	    return surfModel.getSurfaceOverlay();
	}
	
	/**
	 * Returns the fitting matrix of the dental models at the given jaw position, or identity if none is stored.
	 * 
	 * Fails if there are no dental models at the given position. 
	 */
	private Matrix4d getFittingMatrix(int position)
	{
		// Reads the jaw models at the given position (1 upper, 2 lower, as used throughout) and
		// asks the container for the fitting matrix of the first model's parent ID.
		// LinkedList.getFirst() throws NoSuchElementException when the jaw has no models, and a
		// missing matrix is replaced by identity.
		LinkedList<CSurfaceOverlay> models = surgeryContainer_.getJawDentalModels(position);
		int parent = models.getFirst().getSurfaceOverlay().getParentID();
		Matrix4d fittingMatrix = surgeryContainer_.getFittingMatrix(position, parent);
		if(fittingMatrix == null)
		{
			fittingMatrix = new Matrix4d();
			fittingMatrix.setIdentity();
		}
		return fittingMatrix;
	}
	
	/**
	 * Each vertex v becomes F⁻¹·J·v, where J flips Z and then shifts it by (zSize − 1)·pixelSize.
	 * With 400 slices of 0.2 mm the shift is 79.8, so a vertex at z = 10 has z = 69.8 before F⁻¹
	 * is applied. A null matrix counts as identity and null vertices are skipped.
	 */
	private Point3f[] turnVerticesToOriginalPosition(Matrix4d fittingMatrix, Point3f[] mesh)
	{
		Matrix4d J3DToSliceFrame = new Matrix4d();
		J3DToSliceFrame.setIdentity();
		J3DToSliceFrame.m22 = -1;
		Matrix4d offset = new Matrix4d();
	    offset.setIdentity();
	    offset.m23 = (this.surgeryContainer_.getRootSegment().getRootSizeZ() - 1) * this.surgeryContainer_.getRootSegment().getPixelSize_mm();
        J3DToSliceFrame.mul(offset, J3DToSliceFrame);
	    
        if(fittingMatrix == null)
        {
        	fittingMatrix = new Matrix4d();
        	fittingMatrix.setIdentity();
        }
        fittingMatrix.invert();
        fittingMatrix.mul(fittingMatrix, J3DToSliceFrame);
        
        Point3f[] new_mesh = new Point3f[mesh.length];
        System.arraycopy(mesh, 0, new_mesh, 0, new_mesh.length);
        for (int i = 0; i < new_mesh.length; i++) 
        {
	        if (new_mesh[i] != null) 
	        {
	        	fittingMatrix.transform(new_mesh[i]);
	        }
        }
		
		return new_mesh;
	}
	
	/**
	 * Places the selected model over the target without ICP. In mode 7 its transform is computed
	 * from the jaws' fitting matrices, each conjugated as J·F·J, with J flipping Z and shifting it
	 * by zSize·pixelSize. For operation types 0, 1 and 3 the result is
	 * T_target·(J·F1·J)·(J·F2·J)⁻¹; for other types it is T_target·(J·F2·J)·(J·F1·J)⁻¹, where F1
	 * is the upper and F2 the lower matrix. In other modes the current transform is kept.
	 */
	private void autoFitModelToTarget()
	{
		// The group is detached from the right view first, since a Java 3D node can have only one
		// parent.
		this.selectedGUI_.shapeTfGroup_.removeAllChildren();
		Transform3D tfx = new Transform3D();
		this.selectedTransformGroup_.getTransform(tfx);
		if(this.mode_ == 7)
		{	
			Matrix4d J3DToSliceFrame = new Matrix4d();
			J3DToSliceFrame.setIdentity();
			J3DToSliceFrame.m22 = -1;
			Matrix4d offset = new Matrix4d();
		    offset.setIdentity();
		    offset.m23 = this.surgeryContainer_.getRootSegment().getRootSizeZ() * this.surgeryContainer_.getRootSegment().getPixelSize_mm();
	        J3DToSliceFrame.mul(offset, J3DToSliceFrame);
	        
	        if(this.selectedOperationType_ != 1
				&& this.selectedOperationType_ != 3
				&& this.selectedOperationType_ != 0)
	        {
	        	Matrix4d fittingMatrixLower = getFittingMatrix(2);
			    fittingMatrixLower.mul(fittingMatrixLower, J3DToSliceFrame);
			    fittingMatrixLower.mul(J3DToSliceFrame, fittingMatrixLower);
			    
			    Matrix4d fittingMatrixUpper = getFittingMatrix(1);
			    fittingMatrixUpper.mul(fittingMatrixUpper, J3DToSliceFrame);
			    fittingMatrixUpper.mul(J3DToSliceFrame, fittingMatrixUpper);
			    fittingMatrixUpper.invert();
			    
		        fittingMatrixUpper.mul(fittingMatrixLower, fittingMatrixUpper);
		        
		        Transform3D tfxTarget = new Transform3D();
		        this.targetTransformGroup_.getTransform(tfxTarget);
		        Matrix4d targetInitMat = new Matrix4d();
		        tfxTarget.get(targetInitMat);
		        fittingMatrixUpper.mul(targetInitMat, fittingMatrixUpper);
		        
		        tfx = new Transform3D(fittingMatrixUpper);
	        }
			else
			{
				Matrix4d fittingMatrixUpper = getFittingMatrix(1);
				fittingMatrixUpper.mul(fittingMatrixUpper, J3DToSliceFrame);
				fittingMatrixUpper.mul(J3DToSliceFrame, fittingMatrixUpper);
			    
			    Matrix4d fittingMatrixLower = getFittingMatrix(2);
			    fittingMatrixLower.mul(fittingMatrixLower, J3DToSliceFrame);
			    fittingMatrixLower.mul(J3DToSliceFrame, fittingMatrixLower);
			    fittingMatrixLower.invert();
			    fittingMatrixLower.mul(fittingMatrixUpper, fittingMatrixLower);				    
			    
			    Transform3D tfxTarget = new Transform3D();
		        this.targetTransformGroup_.getTransform(tfxTarget);
			    Matrix4d targetInitMat = new Matrix4d();
			    tfxTarget.get(targetInitMat);
			    fittingMatrixLower.mul(targetInitMat, fittingMatrixLower);

			    tfx = new Transform3D(fittingMatrixLower);
			}
		}
        
		this.selectedTransformGroup_.setTransform(tfx);
		// The postoperative occlusion group from handleMode2() is removed from the left view,
		// leaving the copy of the earlier target and the fitted model.
		if(this.newTargetBg_ != null)
			this.targetGUI_.shapeTfGroup_.removeChild(newTargetBg_);
		this.targetGUI_.shapeTfGroup_.addChild(selectedBranchGroup_);
	}

	private void handleMode2()
	{
		// Acts only in mode 2, right after the target occlusion has been fitted.
		if(this.mode_ == 2)
    	{
			// The fitted occlusion becomes postOpOcclusionModel_. The next mode is picked from the
			// upper model count so that fitting the remaining models in order ends at mode 8: one
			// upper model starts at 7, two at 5, any other count at 3. With two upper models and
			// one lower model, two models remain and the modes run 5, 6, 7, 8.
			this.postOpOcclusionModel_ = createPostOpOcclusionModel();
			if(postOpOcclusionModel_ != null)
			{
			    this.mode_ = 3;
			    
			    if(this.upperModels_.size() == 2)
					this.mode_ = 5;
			    
			    if(this.upperModels_.size() == 1)
					this.mode_ = 7;
			    
				// create modelsToBeFitted list from all the existing dental models
				modelsToBeFitted_= new ArrayList<CSurfaceOverlay>();
				// modelsToBeFitted_ takes every type-4 overlay that does not belong to the root,
				// is not already a postoperative model and is not the current target, upper jaw
				// first and then lower.
				if(upperModels_ != null && upperModels_.size() > 0)
				{
					for(CSurfaceOverlay cso : upperModels_)
					{
						if(cso.getType() == 4 && 
							!cso.belongsToRoot() && 
	   						cso.getId() != this.targetSurfaceOverlayModel_.getId() && 
	   						!cso.isPostOpDentalModel())
							modelsToBeFitted_.add(cso);
					}
				}
				if(lowerModels_ != null && lowerModels_.size() > 0)
				{
					for(CSurfaceOverlay cso : lowerModels_)
					{
						if(cso.getType() == 4 && 
						   !cso.belongsToRoot() && 
						   cso.getId() != this.targetSurfaceOverlayModel_.getId() && 
						   !cso.isPostOpDentalModel())
							modelsToBeFitted_.add(cso);
					}
				}
				
				// clone the previous target and keep it in the view
				SurfaceModel currentTarget = new SurfaceModel(targetSurfaceOverlayModel_);
				// A copy of the old target stays visible in the left view as previousTargetBg_,
				// placed with its initial matrix.
				currentTarget.setSurfaceColor(targetSurfaceOverlayModel_.getColor(), null);
				Shape3D shape = currentTarget.getShape3D();
				Appearance ap = createAppearance(targetSurfaceOverlayModel_.getColor());
				shape.setAppearance(ap);	        
				Transform3D tfx = new Transform3D(getInitMatrix(targetSurfaceOverlayModel_));
				TransformGroup previousTargetTransformGroup = new TransformGroup(tfx);
				previousTargetTransformGroup.addChild(shape);
				
				previousTargetBg_ = new BranchGroup();
				previousTargetBg_.setCapability(BranchGroup.ALLOW_DETACH);
				previousTargetBg_.addChild(previousTargetTransformGroup);
				
				// The left view is rebuilt around the postoperative occlusion. The target segment
				// is looked up again by its recorded type, and targetModel_ is cleared so
				// createTargetGroup() builds a new model from the new overlay and recomputes
				// targetCenter_.
				targetGUI_.shapeTfGroup_.removeAllChildren();
				targetGUI_.setSelectedSurfaceModel(null, null);
				targetModel_ = null;
				targetSegment_ = this.surgeryContainer_.getCephContainer().getSpecificSegment(this.finalTargetOfTargetModel_);
				targetSurfaceOverlayModel_ = this.postOpOcclusionModel_.getSurfaceOverlay();
				newTargetBg_ = createTargetGroup();
				targetGUI_.shapeTfGroup_.addChild(newTargetBg_);
				targetGUI_.shapeTfGroup_.addChild(previousTargetBg_);
				targetGUI_.setSelectedSurfaceModel(targetModel_, targetTransformGroup_);
			}
    	}	
	}
	
	/**
	 * Applies the fitted postoperative occlusion matrices to the segments, saves the target occlusion and closes the dialog in a background thread.
	 */
	private void finish()
	{	
		// Runs on its own thread, with a progress monitor parented to this dialog, or to the UI's
		// window owner when no GUI was built. Old type-7 matrices are deleted first. Then each jaw
		// model's recorded matrix is stored as type 7 and written as its owner segment's matrix; a
		// model with no recorded matrix gets identity.
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				ProgressMonitor splintProgressMonitor = null;
				if(GUICreated_)
				{
					splintProgressMonitor = new ProgressMonitor(SurgeryFittingDialog.this, ResImg.L_PLEASE_WAIT,
																ResImg3D.MSG_FINISHING_FITTING, 0, 100);
					splintProgressMonitor.setMillisToPopup(0);
					splintProgressMonitor.setMillisToDecideToPopup(0);
					splintProgressMonitor.setProgress(1);
				}
				else
				{
					splintProgressMonitor = new ProgressMonitor(ui_.getWindowGlueOwner(), ResImg.L_PLEASE_WAIT,
																ResImg3D.MSG_FINISHING_FITTING, 0, 100);
					splintProgressMonitor.setMillisToPopup(0);
					splintProgressMonitor.setMillisToDecideToPopup(0);
					splintProgressMonitor.setProgress(1);
				}
				
				clearCurrentPostopOcclusionMatrices();
				try
				{
					// Segments to be selected after finishing
					ArrayList<CBoneSegment> selectedSegments = new ArrayList<CBoneSegment>();
					
					// upper jaw models
					if(upperModels_ != null && upperModels_.size() > 0)
					{
						for(CSurfaceOverlay cso : upperModels_)
						{
							Matrix4d matrix = new Matrix4d();
							matrix.setIdentity();
							Matrix4d mat = newMoveToPostopOcclusionMatrices_.get(cso);
							if(mat != null)
							{
								cso.setMatrix(mat, 7);
								matrix = new Matrix4d(cso.getMoveToPostOpOcclusionMatrix());
							}

							// Upper segments are selected afterwards for operation types 1 and 2.
							CBoneSegment segment = surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(cso.getId());
							segment.setSegmentMatrix(matrix);
							splintProgressMonitor.setProgress(20);

							// only the segments of the selected operation type are selected
							if(selectedOperationType_ == 1
								|| selectedOperationType_ == 2)
								selectedSegments.add(segment);
						}
					}
					
					// lower jaw models
					if(lowerModels_ != null && lowerModels_.size() > 0)
					{
						for(CSurfaceOverlay cso : lowerModels_)
						{
							Matrix4d matrix = new Matrix4d();
							matrix.setIdentity();
							Matrix4d mat = newMoveToPostopOcclusionMatrices_.get(cso);
							if(mat != null)
							{
								cso.setMatrix(mat, 7);
								matrix = new Matrix4d(cso.getMoveToPostOpOcclusionMatrix());
							} 

							CBoneSegment segment = surgeryContainer_.getOwnerSegmentOfSurfaceOverlay(cso.getId());
							segment.setSegmentMatrix(matrix);
							
							// genioplasty moves the chin along with the mandible
							CBoneSegment chin = null;
							// When a genioplasty exists, the chin segment (type 18, or type 9 when
							// there is none) gets the same matrix as the lower jaw segment and is
							// selected with it for operation types 1 and 3.
							if(surgeryContainer_.osteotomyGenioplasty_exists())
							{
								chin = surgeryContainer_.getCephContainer().getSpecificSegment(18);
								if(chin == null)
									chin = surgeryContainer_.getCephContainer().getSpecificSegment(9);
								
								chin.setSegmentMatrix(matrix);
							}

							// only the segments of the selected operation type are selected
							if(selectedOperationType_ == 1
									|| selectedOperationType_ == 3)
							{
								selectedSegments.add(segment);
								
								if(chin != null)
									selectedSegments.add(chin);
								splintProgressMonitor.setProgress(40);
							}
						}
					}
					
					// save the target occlusion to the db
					if(postOpOcclusionModel_ != null)
						addTargetToDatabase(postOpOcclusionModel_.getSurfaceOverlay());	
					splintProgressMonitor.setProgress(60);
					
					// remove the previous target occlusion operation step
					CImage targetOcclusionCImage = surgeryContainer_.getOpStepCImage(5);
					// The existing step-5 image and its segments are removed before
					// generateOperationState() builds step 5 again from the updated segments.
					if(targetOcclusionCImage != null)
					{
						surgeryContainer_.deleteSegmentsRecursively(targetOcclusionCImage);
						surgeryContainer_.deleteOpStepGroupReference(targetOcclusionCImage);
					}
					splintProgressMonitor.setProgress(70);
					
					ui_.generateOperationState(ResImg3D.L_SURGERY_TARGET_OCCLUSION, 5, null);
					splintProgressMonitor.setProgress(80);
					ui_.setSegmentSelectionManually(selectedSegments);
					splintProgressMonitor.setProgress(95);
				}
				catch(Exception e)
				{
					
				}
				finally
				{
					// The finally block always unregisters the listener, closes the monitor and
					// disposes the dialog, even when a step above throws.
					actionController_.removeModelChangeListener(SurgeryFittingDialog.this);
					splintProgressMonitor.setProgress(100);
					splintProgressMonitor.close();
					dispose();
				}
				ui_.resetRenderingPanels();
			}
		});
		thread.start();
	}

	private void clearCurrentPostopOcclusionMatrices() 
	{
		// Calls delete() on every type-7 matrix of every upper and lower model before finish()
		// sets the new ones.
		for(CSurfaceOverlay cso : upperModels_)
		{
			LinkedList<CRxMatrix4d> rxMatrices = cso.getCRxMatrices();
			for(CRxMatrix4d mat : rxMatrices)
			{
				if(mat.isType(7))
				mat.delete();
			}
		}
		for(CSurfaceOverlay cso : lowerModels_)
		{
			LinkedList<CRxMatrix4d> rxMatrices = cso.getCRxMatrices();
			for(CRxMatrix4d mat : rxMatrices)
			{
				if(mat.isType(7))
				mat.delete();
			}
		}
	}
	
	/**
	 * Runs the whole virtual-occlusion workflow without user steps, for exactly one upper and one
	 * lower model. The merged jaw mesh becomes the target occlusion and is placed over the target.
	 * handleMode2() turns it into the postoperative occlusion and sets mode 7, leaving the other
	 * jaw's model as the only entry to fit. initCurrentMode() loads that model, the mode-7 branch
	 * of autoFitModelToTarget() places it, and mode 8 triggers the notification and finish().
	 */
	public void useTargetOcclusionCreatedFromVirtualOcclusion()
	{
		if(this.upperModels_ != null && this.upperModels_.size() == 1 && 
		   this.lowerModels_ != null && this.lowerModels_.size() == 1)
		{
			SurfaceModel upperModel = new SurfaceModel(upperModels_.getFirst());
			SurfaceModel lowerModel = new SurfaceModel(lowerModels_.getFirst());
			createTargetModelFromModels(upperModel, lowerModel);
			autoFitModelToTarget();
			// mode_ is forced to 2 so handleMode2() runs; createTargetModelFromModels() leaves it
			// at 1.
			mode_ = 2;
			handleMode2();
			currentModel_ = 0;
			initCurrentMode();
			autoFitModelToTarget();
			mode_ = 8;
			if(this.mode_ == 8)
				actionController_.getImplantPlanModel().fittingMatrixToPostOpOcclusionChanged();
			finish();			
		}
	}
	
}
