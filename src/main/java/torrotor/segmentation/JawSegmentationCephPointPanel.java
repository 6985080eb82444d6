/*
 * Runs the jaw segmentation stage where the user places condylion and occlusion segmentation
 * landmarks and then switches to region growing. Two toggle buttons in one group switch between
 * ceph-point mode and region-grow mode. Selecting, deleting or advancing through landmarks all end
 * in updateCephPointObjectBrowser, which rebuilds the landmark list, refreshes the guide image and
 * resizes the list panel. createAndUpdateJawSegmentationLimitingShapes turns whichever
 * segmentation landmarks have points into 3D limiting shapes and marks matching voxels in the
 * region-grow starting volume. createToolsPanel must run before initPanel, because
 * setCephPointMode uses the buttons and panel it builds.
 */
package torrotor.segmentation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.media.j3d.BranchGroup;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.ObjectBrowserGroupGeneric;
import torrotor.ui.ObjectBrowserGroupGeneric.ObjectBrowserItem;
import torrotor.ui.ObjectBrowserGroupGenericAdapter;
import torrotor.ui.VoxelCubeUI;

import cyrerex.LAFConstants;

import sellemex.types.AnatomicLandmark;
import sellemex.types.AnatomicLandmark.Type;

public class JawSegmentationCephPointPanel extends JawSegmentationPanel {

	/**
	 * Wrapper around the landmark browser; its height is capped at 300 by updateCephPanelSize.
	 */
	private JPanel cephPointPanel_;
	private ObjectBrowserGroupGeneric cephPointObjGrp_;

	private RendererPanelRT rendererPanelRT_;
	/**
	 * Scene-graph group fetched from the cube renderer the first time limiting shapes are built;
	 * the shapes are attached under it.
	 */
	private BranchGroup bg_ = null;
	/**
	 * Both helpers stay null until createAndUpdateJawSegmentationLimitingShapes runs in
	 * limiting-volume mode, which creates each once and then reuses it.
	 */
	private JawSegmentationLimitingShapes limitingShapes_ = null;
	private JawSegmentationRegionGrowStartingVolume limitingVoxels_ = null;
	private JToggleButton addCephPointButton_;
	private JToggleButton regionGrowButton_;

	public JawSegmentationCephPointPanel(VoxelCubeUI ui, JawSegmentationController segmentationController) {
		super(
			ui,
			segmentationController,
			ResImg3D.MSG_JAW_SEGMENTATION_CEPH_POINT_STAGE,
			ResImg3D.loadIcon("ceph_point_CoR.png"));
		// Cached so later calls can reach the ray-tracing panel, the cube renderer and the Java3D
		// refresh.
		rendererPanelRT_ = ui.getRenderingPanel();
	}
	
	@Override
	protected JPanel createToolsPanel() {
		JPanel buttonPanel = createButtonPanel();
		buttonPanel.setOpaque(false);
		cephPointPanel_ = createCephPointPanel();
		JPanel toolsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		toolsPanel.setAlignmentX(0.5f);
		toolsPanel.setOpaque(false);
		toolsPanel.add(Box.createVerticalStrut(4));
		toolsPanel.add(buttonPanel);
		toolsPanel.add(cephPointPanel_);
		return toolsPanel;
	}

	public void clearJawSegmentationLimitingShapes() {
		if (limitingShapes_ != null) {
			limitingShapes_.clearShapes();
		}
	}

	/**
	 * Shows the jaw, hides implant surface overlays, nerves and profaces, maximizes the rendering
	 * panel, then enters ceph-point mode.
	 */
	protected void initPanel() {
		segmentationController_.setJawVisible(true, true);
		actionController_.getImplantPlanModel().setSurfaceOverlayVisibility(false, false);
		actionController_.showNerves(false);
		actionController_.showProfaces(false);
		ui_.maximizeRenderingPanel(true, -1.0);
		setCephPointMode();
	}

	/**
	 * Clearing the selected landmark also recenters the view and refreshes the browser before the
	 * controller is switched to mandible seed-point mode.
	 */
	private void setRegionGrowMode() {
		infoImage_.setIcon(ResImg3D.loadIcon("jaw_segmentation_region_grow_lower.png"));
		text_.setText(
			ResImg3D.MSG_JAW_SEGMENTATION_REGION_GROW_LOWER_JAW_STAGE);
		rendererPanelRT_.getRayTracingPanel().resetRenderingGUIMode();
		setSelectedLandmark(null);
		segmentationController_
			.setSegmentationMode(JawSegmentationController.SEGMENTATION_MODE_SEED_POINT_MANDIBLE);
		actionController_.setJawSegmentationSeedPointAdding(true);
		// Kept selected here as well, so the button state matches the mode even when this method
		// is reached without a click.
		regionGrowButton_.setSelected(true);
		segmentationController_.returnLowerJawVoxelsToUpperJaw();
	}

	/**
	 * Limiting-volume mode is the only mode in which createAndUpdateJawSegmentationLimitingShapes
	 * builds shapes. Landmark work is then restricted to configuration 2, with auto-selection on
	 * and user-defined landmark adding off.
	 */
	public void setCephPointMode() {
		text_.setText(ResImg3D.MSG_JAW_SEGMENTATION_CEPH_POINT_STAGE);
		segmentationController_
			.setSegmentationMode(JawSegmentationController.SEGMENTATION_MODE_LIMITING_VOLUME);
		actionController_.setUserDefinedLandmarkAddingEnabled(false);
		actionController_.setShowCephMeasurements(false);
		actionController_.setAutoSelectEnabled(true);
		addCephPointButton_.setSelected(true);
		regionGrowButton_.setSelected(false);
		cephPointPanel_.setVisible(true);
		actionController_.setCephPointMeasureMode("E", true);
		actionController_.deselectAllLandmarks(2);
		actionController_.setShowCephPoints(true, false);
		actionController_.setCurrentLandmarkConfiguration(2);
	}

	private void setPaintingMode() {
		cephPointPanel_.setVisible(false);
		infoImage_.setIcon(ResImg3D.loadIcon("jaw_segmentation_painting_tool.png"));
		text_.setText(ResImg3D.MSG_JAW_SEGMENTATION_PAINTING_TOOL_STAGE);
		actionController_.setJawSegmentationLimiting("E", true);
	}

	/**
	 * Both toggle buttons join one ButtonGroup, so selecting one deselects the other and exactly
	 * one stays selected.
	 */
	private JPanel createButtonPanel() {
		Action action = null;
		boolean toggleButton = true;
		// PLACE SEGM POINTS
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setCephPointMode();
			}
		};
		// The cast relies on ButtonFactory returning a JToggleButton when toggleButton is true.
		addCephPointButton_ =
			(JToggleButton) ButtonFactory.createButton(
				action,
				ResImg3D.loadIcon("i_measurements_point.png"),
				ResImg3D.loadIcon("i_measurements_point_s.png"),
				null,
				ResImg3D.TIP_ADD_CEPH_POINT,
				toggleButton, "ResImg3D.TIP_ADD_CEPH_POINT");
		// REGION GROW BUTTON
		regionGrowButton_ = new JToggleButton("Region grow");
		regionGrowButton_.setOpaque(false);
		regionGrowButton_.setSelected(true);
		PanelFactory.createRoundShadedBorder(regionGrowButton_, false);
		regionGrowButton_.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				setRegionGrowMode();
			}
		});
		
		ButtonGroup group = new ButtonGroup();
		group.add(addCephPointButton_);
		group.add(regionGrowButton_);
		// Selected after grouping, so it overrides the earlier setSelected(true) on the
		// region-grow button and ceph-point mode is the initial state.
		addCephPointButton_.setSelected(true);
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		panel.setAlignmentX(0.5f);
		panel.setAlignmentY(0f);
		panel.add(addCephPointButton_);
		panel.add(Box.createHorizontalStrut(16));
		panel.add(regionGrowButton_);
		return panel;
	}
	
	private JPanel createCephPointPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		panel.setAlignmentX(0.5f);
		panel.setAlignmentY(0f);
		JPanel cephPointObjGroupPanel = createCephPointObjGroupPanel();
		panel.add(cephPointObjGroupPanel);
		return panel;
	}

	/**
	 * The browser shows check boxes and delete buttons but no colour picker, eye or measurement
	 * buttons. Its listener maps toggling to landmark selection and deletion to controller
	 * deletion. The remaining callbacks do nothing.
	 */
	private JPanel createCephPointObjGroupPanel() {
		boolean showToolElementCheckBox = true;
		boolean showToolElementColorPicker = false;
		boolean showToolElementDeleteButton = true;
		boolean showToolElementEyeButton = false;
		boolean showToolElementMeasurementButton = false;
		boolean allowClosingElementRows = false;
		cephPointObjGrp_ =
			new ObjectBrowserGroupGeneric(
				null,
				"Segmentation points",
				maxWidth_,
				LAFConstants.PANEL_BACKGROUND_DARK,
				true,
				showToolElementCheckBox,
				showToolElementColorPicker,
				showToolElementDeleteButton,
				showToolElementEyeButton,
				showToolElementMeasurementButton,
				allowClosingElementRows);

		cephPointObjGrp_.setListener(new ObjectBrowserGroupGenericAdapter() {
			@Override
			public void onObjectToggled(Object obj) {
				AnatomicLandmark l = (AnatomicLandmark) obj;
				setSelectedLandmark(l);
			}

			@Override
			public void onObjectUntoggled(Object obj) {
				setSelectedLandmark(null);
			}

			@Override
			public void onObjectPropertiesEdited(Object obj) {

			}

			@Override
			public void onObjectsDeleted(ArrayList<Object> objs) {
				// A null or empty deletion list leaves the controller and the browser untouched.
				if (objs == null || objs.isEmpty()) {
					return;
				}

				ArrayList<AnatomicLandmark> landmarksToBeDeleted = new ArrayList<AnatomicLandmark>();
				for (Object obj : objs) {
					landmarksToBeDeleted.add((AnatomicLandmark) obj);
				}

				actionController_.deleteAnatomicLandmarks(landmarksToBeDeleted);

				// The list is rebuilt from the controller, so deleted landmarks disappear from the
				// browser.
				updateCephPointObjectBrowser();
			}

			@Override
			public void onObjectChecked(Object obj) {

			}

			@Override
			public void onObjectUnChecked(Object obj) {

			}

			@Override
			public void onToolBarDoubleClicked() {

			}

			@Override
			public void onCreateDistanceMeasurement(ArrayList<Object> objs) {

			}

			@Override
			public void onAllObjectsSetInvisible() {

			}

			@Override
			public void onAllObjectsSetVisible() {

			}
		});

		JPanel groupsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		groupsPanel.setAlignmentX(0.5f);
		groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		groupsPanel.add(cephPointObjGrp_.getBasePanel());

		return groupsPanel;
	}

	/**
	 * The panel follows the browser height up to 300. For example, a browser 420 tall gives a
	 * panel 300 tall, and one 180 tall gives 180.
	 */
	private void updateCephPanelSize() {
		int height = cephPointObjGrp_.getHeight();
		if (height > 300) {
			LayoutTools.setComponentSize(cephPointPanel_, maxWidth_, 300);
		} else {
			LayoutTools.setComponentSize(cephPointPanel_, maxWidth_, height);
		}
		cephPointPanel_.revalidate();
	}

	/**
	 * The controller advances the selection, and the landmark then reported as selected is
	 * returned. It may be null if nothing is selected. The view is aimed at that landmark and the
	 * browser is refreshed before returning.
	 */
	public AnatomicLandmark trySelectNextUndefinedLandmark(
		int currentConfiguration,
		boolean allowAutoSelection) {
		actionController_.selectNextUndefinedLandmark(currentConfiguration, allowAutoSelection);

		AnatomicLandmark nextLandmark =
			actionController_.getSelectedLandmark(currentConfiguration);

		ui_.setViewAccordingToLandmark(nextLandmark);

		updateCephPointObjectBrowser();

		return nextLandmark;
	}

	/**
	 * Passing null deselects. Both the untoggle callback and region-grow mode use this.
	 */
	private void setSelectedLandmark(AnatomicLandmark landmark) {
		actionController_.setLandmarkSelected(
			landmark,
			actionController_.getCurrentLandmarkConfiguration());
		ui_.setViewAccordingToLandmark(landmark);
		updateCephPointObjectBrowser();

	}

	/**
	 * Rebuilds every browser row from the current landmark configuration, leaving out calculated
	 * points, then updates the guide image for the selected landmark and resizes the panel.
	 */
	public void updateCephPointObjectBrowser() {
		ArrayList<ObjectBrowserItem> items = new ArrayList<ObjectBrowserItem>();
		ArrayList<AnatomicLandmark> landmarks =
			actionController_
				.getAnatomicLandmarks(actionController_.getCurrentLandmarkConfiguration());
		for (AnatomicLandmark landmark : landmarks) {
			if (!landmark.getType().isCalculatedPoint()) {
				ObjectBrowserItem item = cephPointObjGrp_.new ObjectBrowserItem(
					landmark,
					landmark.getName());
				item.parameters.isUndefined = landmark.isUndefined();
				item.parameters.isSelected =
					actionController_.getSelectedLandmark(actionController_
						.getCurrentLandmarkConfiguration()) == landmark;
				// An undefined landmark gets no check box, and a delete button only if it is user
				// defined. For example, an undefined condylion shows neither, while a placed one
				// shows both.
				item.parameters.showCheckBox = !landmark.isUndefined();
				item.parameters.isCheckBoxChecked = landmark.isChecked();
				item.parameters.showEyeIcon = false;
				item.parameters.showDeleteButton =
					landmark.getType() == AnatomicLandmark.Type.USER_DEFINED
					|| !landmark.isUndefined();
				item.parameters.showPropertiesButton =
					landmark.getType() == AnatomicLandmark.Type.USER_DEFINED;
				items.add(item);
			}
		}
		// The whole list is replaced on each call, with visibility taken from the controller's
		// ceph-point display flag.
		cephPointObjGrp_.init(items, actionController_.getShowCephPoints());

		updateCephImage(actionController_.getSelectedLandmark(actionController_
			.getCurrentLandmarkConfiguration()));
		updateCephPanelSize();
	}

	/**
	 * Null shows the nothing-selected picture. Each condylion or segmentation-point type has its
	 * own picture, and any other type falls back to the nothing-selected picture.
	 */
	public void updateCephImage(AnatomicLandmark landmark) {
		
		Icon icon = null;
		if (landmark == null) {
			icon = ResImg3D.loadIcon("ceph_point_nothing_selected_120.png");
			infoImage_.setIcon(icon);
			return;
		}
		
		if (landmark.getType() == Type.CONDYLION_LEFT) {
			icon = ResImg3D.loadIcon("ceph_point_CoL.png");
		} else if (landmark.getType() == Type.CONDYLION_RIGHT) {
			icon = ResImg3D.loadIcon("ceph_point_CoR.png");
		} else if (landmark.getType() == Type.SEGMENTATION_POINT_RIGHT) {
			icon = ResImg3D.loadIcon("ceph_point_OcR.png");
		} else if (landmark.getType() == Type.SEGMENTATION_POINT_FRONT) {
			icon = ResImg3D.loadIcon("ceph_point_OcF.png");
		} else if (landmark.getType() == Type.SEGMENTATION_POINT_LEFT) {
			icon = ResImg3D.loadIcon("ceph_point_OcL.png");
		}
		
		if (icon == null) {
			icon = ResImg3D.loadIcon("ceph_point_nothing_selected_120.png");
		}
		
		if( icon != null ){
			infoImage_.setIcon(icon);
		}
	}

	public void removeJawSegmentationLimitingShapes() {
		limitingShapes_.removeJawSegmentationLimitingShapes();
	}

	/**
	 * The starting volume is reset on every call, even when the mode check below returns early.
	 */
	protected void createAndUpdateJawSegmentationLimitingShapes() {
		actionController_.resetJawSegmentationRegionGrowStartingVolume();
		if (segmentationController_.getSegmentationMode() !=
			JawSegmentationController.SEGMENTATION_MODE_LIMITING_VOLUME) {
			return;
		}
		if (limitingShapes_ == null) {
			bg_ = rendererPanelRT_.getCubeRenderer().getJawSegmentationShapeBg();
			limitingShapes_ = new JawSegmentationLimitingShapes(bg_);
		}
		if (limitingVoxels_ == null) {
			// The shapes' radius and thickness are passed in, so the voxel marking uses the same
			// geometry as the drawn shapes.
			limitingVoxels_ =
				new JawSegmentationRegionGrowStartingVolume(
					actionController_.getSurgeryContainer().getImageController(),
					limitingShapes_.getRadius(),
					limitingShapes_.getThickness());
		}
		boolean needToUpdateViews = false;
		// The starting volume is refitted to the current segment corner and extents before any
		// region is marked in it.
		limitingVoxels_.updateStartingVolume(
			segmentationController_.getSegmentCorner(),
			segmentationController_.getSegmentXS(),
			segmentationController_.getSegmentYS(),
			segmentationController_.getSegmentZS());
		// The occlusion volume needs all three segmentation points, passed in right, front, left
		// order. With any point missing, the old shape is cleared instead.
		if (actionController_
			.getLandmarkOfType(AnatomicLandmark.Type.SEGMENTATION_POINT_LEFT)
			.getPoint() != null
			&& actionController_
				.getLandmarkOfType(
					AnatomicLandmark.Type.SEGMENTATION_POINT_FRONT)
				.getPoint() != null
			&& actionController_
				.getLandmarkOfType(
					AnatomicLandmark.Type.SEGMENTATION_POINT_RIGHT)
				.getPoint() != null) {
			AnatomicLandmark p1 =
				actionController_
					.getLandmarkOfType(AnatomicLandmark.Type.SEGMENTATION_POINT_RIGHT);
			AnatomicLandmark p2 =
				actionController_
					.getLandmarkOfType(AnatomicLandmark.Type.SEGMENTATION_POINT_FRONT);
			AnatomicLandmark p3 =
				actionController_
					.getLandmarkOfType(AnatomicLandmark.Type.SEGMENTATION_POINT_LEFT);
			limitingShapes_.addOcclusionLimitingVolume(p1, p2, p3);
			limitingVoxels_.markOcclusionLimitingVolume(
				limitingShapes_.getPlaneCorners(),
				segmentationController_.getRegionGrowStartingVolume());
			needToUpdateViews = true;
		} else {
			// Clearing reports whether a shape was actually removed, and that decides whether a
			// redraw is needed.
			needToUpdateViews = limitingShapes_.clearOcclusionShape();
		}
		if (actionController_.getLandmarkOfType(AnatomicLandmark.Type.CONDYLION_LEFT).getPoint() != null) {
			limitingShapes_.addCondyleLimitingVolume(actionController_
				.getLandmarkOfType(AnatomicLandmark.Type.CONDYLION_LEFT));
			limitingVoxels_.markLeftCondyleLimitingVolume(
				actionController_
					.getLandmarkOfType(AnatomicLandmark.Type.CONDYLION_LEFT),
				segmentationController_.getRegionGrowStartingVolume());
			needToUpdateViews = true;
		} else {
			// The OR keeps an earlier true. For example, if the occlusion shape was cleared (true)
			// and there was no left condylion shape to clear (false), the result stays true.
			needToUpdateViews =
				limitingShapes_.clearLeftCondylionShape() || needToUpdateViews;
		}
		if (actionController_
			.getLandmarkOfType(AnatomicLandmark.Type.CONDYLION_RIGHT)
			.getPoint() != null) {
			limitingShapes_
				.addCondyleLimitingVolume(actionController_.getLandmarkOfType(AnatomicLandmark.Type.CONDYLION_RIGHT));
			limitingVoxels_.markRightCondyleLimitingVolume(
				actionController_
					.getLandmarkOfType(AnatomicLandmark.Type.CONDYLION_RIGHT),
				segmentationController_.getRegionGrowStartingVolume());
			needToUpdateViews = true;
		} else {
			needToUpdateViews =
				limitingShapes_.clearRightCondylionShape() || needToUpdateViews;
		}
		// Java3D is refreshed only when a shape was added or removed.
		if (needToUpdateViews) {
			rendererPanelRT_.updateJava3D();
		}
	}
}
