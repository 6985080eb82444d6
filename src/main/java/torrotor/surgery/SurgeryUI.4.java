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
package torrotor.surgery;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;

/**
 * The UI for surgery.
 * 
 */
public class SurgeryUI extends AbstractUI implements ModuleChangeListener, SliceChangeListener,
		ActionModeChangeListener, ModelChangeListener {

	/**
	 * The screw-adding action calls this panel without a null check, so it must be assigned before
	 * that button is used.
	 */
	private SurgerySurfacePanel m_SurfacePanel = null;

	private JButton m_ProModelOrderButton;

	private JToggleButton m_ExportToPromodelButton;

	private JButton m_ImportFromProModelButton;

	private JButton m_GenerateReportButton;

	private JToggleButton m_AddScrewButton;

	/**
	 * Package-private, unlike its sibling buttons; it stays null when the license branch in
	 * createPostWorkButtons is skipped, so readers must allow for null.
	 */
	JToggleButton m_SplintDialogButton;

	/**
	 * Root of the bone segment tree; passed to the order action and to the database check run
	 * before fitting.
	 */
	private CBoneSegment m_RootSegment;

	private SurgeryContainer surgeryContainer_;

	private IRxApplication m_App;

	private SurgeryObjectBrowsers surgeryObjectBrowsers_;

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

	private JButton m_SoftTissueSimulationButton;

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

}
