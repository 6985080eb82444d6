/*
 * Swing side panel for trimming the upper or lower dental area in the 3D surgery view. The
 * constructor builds the widgets hidden, and initPanel must run before any button or browser
 * event, because those handlers use ui_. initPanel hangs a red occlusion preview and a point group
 * under the UI's trimming branch group, sets up the landmark controller and enters maxilla mode.
 * Every landmark edit ends in updatePointObjectBrowser, which refreshes the view, the hint image
 * and the splint preview computed by TrimmingTool. Trim applies that limit to the segment
 * surfaces, Reset reverts it, and setDefaults restores the earlier landmark configuration and
 * shows both segments again.
 */
package torrotor.surgery;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.BranchGroup;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.ceph.CephContainer;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.ui.ObjectBrowserGroupGeneric;
import torrotor.ui.ObjectBrowserGroupGenericAdapter;

import cyrerex.LAFConstants;

import sellemex.surgery.SurgeryConstants;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public class TrimmingToolPanel extends JPanel{

	/**
	 * Supplies the surgery and ceph containers, the landmark state and the view settings that this
	 * panel changes.
	 */
	private ActionController actionController_;
	private SurgeryContainer surgeryContainer_;
	private CephContainer cephContainer_;
	
	private SurgeryUI ui_;
	
	//Landmarks
	private JPanel cephPointPanel_;
	/**
	 * Branch group owned by the SurgeryUI, taken once on the first initPanel call. It stays null
	 * until then, which is what clearAll checks.
	 */
	private BranchGroup bg_;
	/**
	 * Created once and reused across initPanel calls. The capabilities are set before it is added
	 * to bg_ so that it can still be detached and its children changed once it is live.
	 */
	private BranchGroup pointBg_;

	//Buttons
	private JButton buttonMaxilla_;
	private JButton buttonMandible_;
	
	private JButton reset_;
	private JToggleButton trim_;
	
	/**
	 * Red preview of the trim level. It is rebuilt from the control points in updateSplintShape
	 * and emptied by clearShape.
	 */
	protected OcclusionLevelShape occlusionShape_;
	
	//Anatomic landmarks
	private int currentAnatomicLandmarkConfiguration_ = -1;
	
	//Panel & components
	private ObjectBrowserGroupGeneric pointObjGrp_;
	protected JLabel infoImage_;
	
	/**
	 * Shared width for the point browser and for cephPointPanel_ in updateCephPanelSize.
	 */
	private int maxWidth_ = 261;
	
	/**
	 * The occlusion shape has to exist before createPanel runs, and the panel stays hidden until
	 * initPanel.
	 */
	public TrimmingToolPanel(ActionController actionController) {
		actionController_ = actionController;
		surgeryContainer_ = actionController_.getSurgeryContainer();
		cephContainer_ = actionController_.getCephContainer();
		occlusionShape_ = new OcclusionLevelShape(false);
		occlusionShape_.setColor(Color.RED);
		createPanel();
	}
	
	public void initPanel(SurgeryUI ui) {
		// ui_ and bg_ are bound only on the first call, so a later call with a different SurgeryUI
		// keeps the first one.
		if(ui_ == null) {
			ui_ = ui;
			bg_ = ui.getTrimmingToolBranchGroup();
		}
		if(pointBg_ == null) {
			pointBg_ = new BranchGroup();
			pointBg_.setCapability(BranchGroup.ALLOW_DETACH);
			pointBg_.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			pointBg_.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			pointBg_.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		}
		// Runs on every call. clearAll empties bg_ with removeAllChildren, so each initPanel
		// should be matched by a clearAll before the next one.
		bg_.addChild(occlusionShape_.getSplintPreviewBranchGroup());
		bg_.addChild(pointBg_);
		//Prepare CephContainer
		actionController_.setUserDefinedLandmarkAddingEnabled(false);
		actionController_.setShowCephMeasurements(false);
		actionController_.setAutoSelectEnabled(true);
		actionController_.setShowCephPoints(true, false);
		
		// The Trim button stays off until updateSplintShape gets a non-null trim level.
		trim_.setSelected(false);
		trim_.setEnabled(false);

		//Set mode
		currentAnatomicLandmarkConfiguration_ = actionController_.getCurrentLandmarkConfiguration();
		actionController_.setCephPointMeasureMode(ui_.getUIKey(), true);
		setMaxillaTrimmingMode();
		setVisible(true);
	}

	/**
	 * Does nothing before the first initPanel. Otherwise it empties the preview and removes both
	 * attached groups from bg_.
	 */
	public void clearAll() {
		if(bg_ == null)
			return;
		
		clearShape();
		bg_.removeAllChildren();
	}
	
	/**
	 * Stacks, from the top: the mode buttons, the hint image, the landmark list and the Trim/Reset
	 * row. The panel is hidden until initPanel.
	 */
	private void createPanel() {
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(Component.CENTER_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);
		
		JPanel imagePanel = createImagePanel();
		JPanel selectionPanel = createSelectionPanel();
		JPanel toolsPanel = createToolsPanel();
		cephPointPanel_ = createPointPanel();
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setOpaque(false);
		panel.add(selectionPanel);
		panel.add(Box.createVerticalStrut(8));
		panel.add(imagePanel);
		panel.add(cephPointPanel_);
		panel.add(Box.createVerticalStrut(8));
		panel.add(toolsPanel);
		panel.add(Box.createVerticalStrut(8));
		add(panel);
		
		setVisible(false);
	}
	
	private JPanel createToolsPanel() {
		
		// This toggle button acts as a push button, because the listener clears the selection
		// after each press.
		trim_ = new JToggleButton("Trim");
		trim_.setOpaque(false);
		trim_.setSelected(true);
		PanelFactory.createRoundShadedBorder(trim_,false);
		trim_.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent ae) {
				// The selection state of the two mode JButtons is the mode flag here.
				// setMaxilla/MandibleTrimmingMode keep exactly one of them set.
				boolean doMaxilla = buttonMaxilla_.isSelected();
				boolean doMandible = buttonMandible_.isSelected();
				ui_.updateSegmentSurfacePresentations(doMaxilla, doMandible);
				trim_.setSelected(false);
			}
		});
		trim_.setEnabled(false);
		
		// Reverts the trimming of the active side through TrimmingTool, then redraws the surfaces
		// with the same flags.
		AbstractAction action = new AbstractAction(ResImg.L_RESET, null) {
			
			public void actionPerformed(ActionEvent e) {
				boolean doMaxilla = buttonMaxilla_.isSelected();
				boolean doMandible = buttonMandible_.isSelected();
				if (doMaxilla)
					TrimmingTool.resetDentalAreaTrimmingUpper(actionController_);
				if (doMandible)
					TrimmingTool.resetDentalAreaTrimmingLower(actionController_);
				ui_.updateSegmentSurfacePresentations(doMaxilla, doMandible);
			}
		};
		
		reset_ = new JButton(action);
		reset_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		reset_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.add(trim_);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(reset_);
		return panel;
	}

	private JPanel createImagePanel() {
		// Placeholder icon. updatePreviewImage replaces it as soon as the browser is refreshed.
		Icon icon = ResImg3D.loadIcon("ceph_point_CoR.png");
		infoImage_ = new JLabel();
		infoImage_.setIcon(icon);
		
		JPanel imagePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		imagePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		imagePanel.setAlignmentY(Component.TOP_ALIGNMENT);
		imagePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		imagePanel.add(infoImage_);
		return imagePanel;
	}
	
	private JPanel createSelectionPanel() {
		
		AbstractAction action = new AbstractAction("Maxilla", null) {
			
			public void actionPerformed(ActionEvent e) {
				setMaxillaTrimmingMode();
			}
		};
		
		buttonMaxilla_ = new JButton(action);
		buttonMaxilla_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		buttonMaxilla_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		
		action = new AbstractAction("Mandible", null) {
			
			public void actionPerformed(ActionEvent e) {
				setMandibleTrimmingMode();
			}
		};
		
		buttonMandible_ = new JButton(action);
		buttonMandible_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		buttonMandible_.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
		buttonMandible_.setSelected(false);
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.add(buttonMaxilla_);
		panel.add(Box.createHorizontalStrut(20));
		panel.add(buttonMandible_);
		return panel;
	}
	
	/**
	 * Shows segment 2, hides segment 7, clears the old preview and makes configuration 36 the
	 * active landmark set with nothing selected. setMandibleTrimmingMode does the mirror image
	 * with configuration 37.
	 */
	private void setMaxillaTrimmingMode() {
		buttonMaxilla_.setSelected(true);
		buttonMandible_.setSelected(false);
		//Display right segments
		CBoneSegment maxilla = cephContainer_.getSpecificSegment(2);
		surgeryContainer_.setSegmentVisibilityRecursively(maxilla, true);
		CBoneSegment mandible = cephContainer_.getSpecificSegment(7);
		surgeryContainer_.setSegmentVisibilityRecursively(mandible, false);
		
		// Clears the preview so the shape from the other side is not left on screen. The new
		// side's shape comes back on the next browser refresh.
		clearShape();
		//Set landmarks to Maxilla trimming mode
		actionController_.deselectAllLandmarks(36);
		actionController_.setCurrentLandmarkConfiguration(36);
		updateCephPanelSize();
	}
	
	private void setMandibleTrimmingMode() {
		buttonMaxilla_.setSelected(false);
		buttonMandible_.setSelected(true);
		//Display right segments
		CBoneSegment maxilla = cephContainer_.getSpecificSegment(2);
		surgeryContainer_.setSegmentVisibilityRecursively(maxilla, false);
		CBoneSegment mandible = cephContainer_.getSpecificSegment(7);
		surgeryContainer_.setSegmentVisibilityRecursively(mandible, true);
		
		clearShape();
		//Set landmarks to Mandible trimming mode
		actionController_.deselectAllLandmarks(37);
		actionController_.setCurrentLandmarkConfiguration(37);
		updateCephPanelSize();
	}
	
	/**
	 * Sizes the point panel to the browser's current height, capped at 300. For example, a height
	 * of 420 gives 261x300 and a height of 180 gives 261x180.
	 */
	private void updateCephPanelSize() {
		int height = pointObjGrp_.getHeight();
		int max = 300;
		if(height > max)
			LayoutTools.setComponentSize(cephPointPanel_, maxWidth_, max);
		else
			LayoutTools.setComponentSize(cephPointPanel_, maxWidth_, height);
		cephPointPanel_.revalidate();
	}
	
	private void clearShape() {
		occlusionShape_.getSplintPreviewBranchGroup().updateControlPoints(null);
		occlusionShape_.getSplintPreviewBranchGroup().detachShapes();
	}
	
	/**
	 * Restores the configuration saved in initPanel (still -1 if initPanel never ran), detaches
	 * this panel's groups and makes both segments visible again.
	 */
	public void setDefaults() {
		//Set previous configuration
		actionController_.setCurrentLandmarkConfiguration(currentAnatomicLandmarkConfiguration_);
		clearAll();
		//Show both segments again
		CephContainer cephContainer = actionController_.getCephContainer();
		SurgeryContainer surgeryContainer = actionController_.getSurgeryContainer();
		CBoneSegment maxilla = cephContainer.getSpecificSegment(2);
		surgeryContainer.setSegmentVisibilityRecursively(maxilla, true);
		CBoneSegment mandible = cephContainer.getSpecificSegment(7);
		surgeryContainer.setSegmentVisibilityRecursively(mandible, true);
	}

	public void onOK() {
		
	}
	
	/**
	 * Asks TrimmingTool for the control points of the active side. A null result means no trim
	 * level can be built yet, so Trim is disabled and the preview shapes are detached. Otherwise
	 * Trim is enabled and the preview is rebuilt from those points.
	 */
	private void updateSplintShape() {
		HashMap<Integer,SplintControlPoint> trimLevelArray = null;
		
		if (buttonMaxilla_.isSelected())
			trimLevelArray = TrimmingTool.updateDentalAreaTrimmingUpper(actionController_, SurgeryConstants.TRIMMING_OVERLAP, false);
		else
			trimLevelArray = TrimmingTool.updateDentalAreaTrimmingLower(actionController_, SurgeryConstants.TRIMMING_OVERLAP, false);
		
		if(trimLevelArray != null) {
			trim_.setEnabled(true);
			occlusionShape_.getSplintPreviewBranchGroup().updateControlPoints(trimLevelArray);
			occlusionShape_.updateSplintShape(trimLevelArray);
		}else {
			trim_.setEnabled(false);
			occlusionShape_.getSplintPreviewBranchGroup().detachShapes();
		}
	}
	
	/**
	 * Creates the object browser for points
	 */
	private ObjectBrowserGroupGeneric createPointObjectBrowser() {
		// Shows the checkbox and delete controls only. Color, eye and measurement tools are hidden
		// and rows cannot be closed.
		boolean showToolElementCheckBox = true;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = true;
		boolean showToolElementEyeButton = false;
		boolean showToolElementMeasurementButton = false;
		boolean allowClosingElementRows = false;
		
		//Create object browser
		pointObjGrp_ = new ObjectBrowserGroupGeneric(null, "Trim limit", maxWidth_, LAFConstants.PANEL_BACKGROUND_DARK, true,
				showToolElementCheckBox, showToolElementColorPicker, showToolElementDeleteButton, 
				showToolElementEyeButton, showToolElementMeasurementButton, allowClosingElementRows);

		pointObjGrp_.setListener(new ObjectBrowserGroupGenericAdapter() {
			
			// Makes the clicked landmark the selected one in the active configuration. The refresh
			// that follows moves the view to it and updates the hint image.
			public void onObjectToggled(Object obj) {
				AnatomicLandmark l = (AnatomicLandmark)obj;
				actionController_.setLandmarkSelected(l, actionController_.getCurrentLandmarkConfiguration());
				updatePointObjectBrowser(actionController_.getAnatomicLandmarks(actionController_.getCurrentLandmarkConfiguration()));
			}
			
			@Override
			public void onObjectUntoggled(Object obj) {
				// Clears the selection in the configuration that the ceph container reports for
				// its selected analysis. This can differ from the active configuration used by
				// onObjectToggled.
				int selectedAnalysis = cephContainer_.getAnatomicLandmarkConfigurationOfSelectedAnalysis();
				actionController_.setLandmarkSelected(null, selectedAnalysis);
				updatePointObjectBrowser(actionController_.getAnatomicLandmarks(actionController_.getCurrentLandmarkConfiguration()));
			}
			
			/*
			 * Called when 'ObjectBrowser' wants to delete a component.
			 */
			public void onObjectsDeleted(ArrayList<Object> objs) {
				// A null or empty deletion does nothing, so no refresh happens.
				if(objs == null || objs.isEmpty())
					return;
				ArrayList<AnatomicLandmark> landmarksToBeDeleted = new ArrayList<AnatomicLandmark>();
				for(Object obj : objs) {
					AnatomicLandmark lm = (AnatomicLandmark)obj;
					// Each point is cleared before the controller deletes the landmarks, so the
					// refreshed list shows them as undefined.
					lm.setPoint(null);
					landmarksToBeDeleted.add(lm);
				}
				actionController_.deleteAnatomicLandmarks(landmarksToBeDeleted);
				//Update the list
				updatePointObjectBrowser(actionController_.getAnatomicLandmarks(actionController_.getCurrentLandmarkConfiguration()));
			}
			
			/*
			 * Called when a landmark gets checked in the 'ObjectBrowser'.
			 */
			public void onObjectChecked(Object obj) {
				// The checked flag is stored on the landmark itself, and the refresh then passes
				// it back to the browser row.
				AnatomicLandmark lm = (AnatomicLandmark)obj;
				lm.setChecked(true);
				updatePointObjectBrowser(actionController_.getAnatomicLandmarks(actionController_.getCurrentLandmarkConfiguration()));
			}
			
			/*
			 * Called when a landmark gets unchecked in the 'ObjectBrowser'.
			 */
			public void onObjectUnChecked(Object obj) {
				AnatomicLandmark lm = (AnatomicLandmark)obj;
				lm.setChecked(false);
				updatePointObjectBrowser(actionController_.getAnatomicLandmarks(actionController_.getCurrentLandmarkConfiguration()));
			}
		});
		return pointObjGrp_; 
	}
	
	/*
	 * Creates panel for visualizing anatomic landmarks
	 */
	protected JPanel createPointPanel() {
		pointObjGrp_ = createPointObjectBrowser();
		
		JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		groupsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		groupsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		groupsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		groupsPanel.add(pointObjGrp_.getBasePanel());

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(groupsPanel);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setVisible(true);
		return panel;
	}
	
	/**
	 * Rebuilds the browser rows from the given landmarks and returns true only if none of them is
	 * undefined. An empty list returns true, resets the view and shows the "nothing selected"
	 * image. It always ends by recomputing the splint preview, so any landmark change updates the
	 * Trim button state.
	 */
	public boolean updatePointObjectBrowser(ArrayList<AnatomicLandmark> landmarks) {
		ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem> items = new ArrayList<ObjectBrowserGroupGeneric.ObjectBrowserItem>();
		boolean allSet = true;
		boolean somethingSelected = false;
		for(AnatomicLandmark landmark : landmarks) {
			ObjectBrowserGroupGeneric.ObjectBrowserItem item = pointObjGrp_.new ObjectBrowserItem(landmark, landmark.getName());
			item.parameters.isUndefined = landmark.isUndefined();
			// Compared by reference against the controller's selected landmark for the active
			// configuration.
			item.parameters.isSelected = actionController_.getSelectedLandmark(
					actionController_.getCurrentLandmarkConfiguration()) == landmark ? 
							true : false;
			// Undefined landmarks get no checkbox or delete button, since there is no point yet to
			// check or delete.
			item.parameters.showCheckBox = !landmark.isUndefined();
			item.parameters.isCheckBoxChecked = landmark.isChecked();
			item.parameters.showEyeIcon = false;
			item.parameters.showDeleteButton = !landmark.isUndefined();
			item.parameters.showPropertiesButton = false;
			items.add(item);
			if(item.parameters.isSelected) {
				somethingSelected = true;
				ui_.setViewAccordingToLandmark(landmark);
				updatePreviewImage(landmark.getType());
			}
			if(landmark.isUndefined()) {
				allSet = false;
			}
		}
		// With no selected row, the view and the hint image go back to their neutral state.
		if(!somethingSelected) {
			ui_.setViewAccordingToLandmark(null);
			updatePreviewImage(null);
		}
		pointObjGrp_.init(items, true);
		updateSplintShape();
		return allSet;
	}
	
	/**
	 * Null shows the "nothing selected" icon. A trim type only changes the icon when it belongs to
	 * the active side. For example, TRIM_UPPER_FRONT while in mandible mode leaves the current
	 * icon in place.
	 */
	public void updatePreviewImage(AnatomicLandmark.Type type) {
		Icon icon = null;
		//Set icon
		if(type == null) {
			icon = ResImg3D.loadIcon("ceph_point_nothing_selected_120.png");
			infoImage_.setIcon(icon);
			return;
		}
		if(type == AnatomicLandmark.Type.TRIM_UPPER_LEFT && buttonMaxilla_.isSelected()) {
			icon = ResImg3D.loadIcon("UpperLeftTrim.png");
		}
		if(type == AnatomicLandmark.Type.TRIM_LOWER_LEFT && buttonMandible_.isSelected()) {
			icon = ResImg3D.loadIcon("LowerLeftTrim.png");
		}
		if(type == AnatomicLandmark.Type.TRIM_UPPER_FRONT && buttonMaxilla_.isSelected()) {
			icon = ResImg3D.loadIcon("UpperFrontTrim.png");
		}
		if(type == AnatomicLandmark.Type.TRIM_LOWER_FRONT && buttonMandible_.isSelected()) {
			icon = ResImg3D.loadIcon("LowerFrontTrim.png");
		}
		if(type == AnatomicLandmark.Type.TRIM_UPPER_RIGHT && buttonMaxilla_.isSelected()) {
			icon = ResImg3D.loadIcon("UpperRightTrim.png");
		}
		if(type == AnatomicLandmark.Type.TRIM_LOWER_RIGHT && buttonMandible_.isSelected()) {
			icon = ResImg3D.loadIcon("LowerRightTrim.png");
		}
		if(icon != null)
			infoImage_.setIcon(icon);
	}

	/*
	 * Updates points to the point browser.
	 */
	public void anatomicLandmarksUpdated(AnatomicLandmark nextLandmark) {
		// The landmark passed in is not used. The list is always re-read from the active
		// configuration.
		updatePointObjectBrowser(actionController_.getAnatomicLandmarks(actionController_.getCurrentLandmarkConfiguration()));
	}
	
}
