/*
 * Builds the voxel-cube view's tool button bar and adjust panel, and runs AI segmentation on the
 * loaded volume in the background. launchOrcaAI copies the image controller's voxels into an
 * OrcaAIImage, polls the chosen algorithm once per second while driving a ProgressMonitor, and on
 * success adds the results to m_Controller. createToolsButtonPanel gathers buttons into one list,
 * choosing them by viewer mode, rendering and feature flags, and also registers them in
 * m_PopupButtonList. The jaw segmentation and jaw tracking actions dereference
 * jawSegmentationWizard_, jawTrackingBallDialog_ and jawTrackingBallFifoLabel_, so these must be
 * set before those buttons are clicked.
 */
package torrotor.ui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxProgressMonitor;
import belsatec.uikit.UITools;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.orca_ai.OrcaAI;
import torrotor.orca_ai.OrcaAIImage;
import torrotor.panoramic.ScrollPanel;
import torrotor.res.ResImg3D;
import torrotor.segmentation.JawSegmentationWizard;
import torrotor.segmentation.SegmentationReluJob;
import torrotor.segmentation.TrackingBallSegmentationDialog;
import torrotor.surgery.SurgeryTestVolumeGenerator;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.SurfaceOverlay;

public class VoxelCubeUI extends AbstractUI implements IArtefactCtrl, ModuleChangeListener, SliceChangeListener, ActionModeChangeListener
{


	private ScrollPanel m_PanelX;
	private JToggleButton m_JawTrackingBallDlgButton;
	/**
	 * Assigned only when createToolsButtonPanel creates the jaw segmentation button, so it stays
	 * null when that button's conditions fail; the button's own deselect branch also clears it.
	 */
	public JToggleButton m_JawSegmentationWizardButton;
	private JToggleButton m_ButtonIOScanImport;

	private JButton m_AirwaysButton;
	private AbstractButton m_3DFilterButton;

	/**
	 * Non-null only while a launchOrcaAI worker is running, which is what blocks a second launch;
	 * the worker's finally block resets it.
	 */
	private OrcaAI m_orcaAI;

	private JToggleButton m_ResliceDlgButton;
	private JawSegmentationWizard jawSegmentationWizard_;

	private TrackingBallSegmentationDialog jawTrackingBallDialog_;
	private JPanel jawTrackingBallFifoLabel_;
	/**
	 * Slot in m_PanelFiFo that the jaw tracking toggle opens and closes; stays 0 unless
	 * reassigned.
	 */
	private int jawTrackingBallFifoIndex_ = 0;
	private ReslicerDlg m_ReSlicerDlg;
	protected AirwaysTool m_AirwaysTool;
	/**
	 * When true, createToolsButtonPanel adds the accuracy test volume button; it must be set
	 * before that method runs to have any effect.
	 */
	boolean isAccuracyMode_ = false;


	/**
	 * Runs the Orca AI algorithm for the given type in a background thread.
	 * Bones and teeth add the calculated segmentations to the controller,
	 * other types run AlgoCT and add the calculated mandibular nerves.
	 */
	protected void launchOrcaAI(OrcaAI.Type type) {
		// Without an installation the method shows an information dialog and returns before any
		// thread or progress monitor is created.
		if (!OrcaAI.orcaAIInstalled()) {
			JOptionPane.showMessageDialog(m_DialogOwner, "Please complete the installation process to continue",
					"No AI Installation Found", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// Only one AI job at a time: a second call while a worker holds m_orcaAI returns silently.
		if(m_orcaAI != null) {
			return;
		}
		
			// The range 0 to 100 matches the progress values the algorithms report; a zero decide
			// time lets the monitor appear on the first setProgress rather than after its default
			// delay.
			ProgressMonitor progressMonitor = new ProgressMonitor(this, "AI In progress","Please Wait",0, 100);
			progressMonitor.setNote("");		
			progressMonitor.setMillisToDecideToPopup(0);
			progressMonitor.setProgress(0);

		// The polling loop sleeps, so all algorithm work and polling happen on this worker thread
		// instead of the calling thread.
		Thread t = new Thread(() -> {
			try {
				m_orcaAI = new OrcaAI();
				
				//region Data
				short[][] imageData = m_ImageController.getData();
				// The volume is handed over as one short[][] plus its three dimensions, read from
				// m_ImageController at the moment the worker starts.
				int xs = m_ImageController.getSizeX();
				int ys = m_ImageController.getSizeY();
				int zs = m_ImageController.getSizeZ();
				//#endregion

				//region Pixel Size
				float xres = (float) m_ImageController.getPixelSizeMM();
				float yres = (float) m_ImageController.getPixelSizeMM();
				float zres = (float) m_ImageController.getPixelSizeMM();
			//endregion

				//region Create Image
				OrcaAIImage orcaImage = new OrcaAIImage(imageData, xs, ys, zs, xres, yres, zres);
				RxLogWriter.LOG.debug(orcaImage);

				m_orcaAI.setImage(orcaImage);
				//#endregion

				int progress = 0;
				// BONES and TEETH use the Algo3D start, poll and cancel calls; every other type
				// goes through AlgoCT.
				if (type == OrcaAI.Type.BONES || type == OrcaAI.Type.TEETH) {
					if (type == OrcaAI.Type.BONES) {
						m_orcaAI.startAlgo3DBones();
					} else {
						m_orcaAI.startAlgo3DTeeth();
					}

					// Each pass checks cancel first, then reads and shows progress, then sleeps
					// one second. The loop ends only on cancel, on a thrown exception, or once the
					// reported progress exceeds 100; for example a reading of 100 passes the
					// condition and polls again.
					do {
						if (progressMonitor.isCanceled()) {
							m_orcaAI.cancelAlgo3D();
							break;
						}

						 progress = m_orcaAI.getAlgo3DProgress();

						progressMonitor.setProgress(progress);

						RxLogWriter.LOG.debug("Algo3D Progress: " + progress);
						// A negative progress value is turned into an exception, which skips
						// adding results and falls through to the catch and finally blocks.
						if (progress < 0) {
							throw new Exception("Something went wrong with algo3D!");
						}

						Thread.sleep(1000);
					}
					while (progress <= 100);

					// Results are added only when the user did not cancel; BONES adds both maxilla
					// and mandible segmentations, TEETH adds tooth segmentations.
					if (!progressMonitor.isCanceled()) {
						if (type == OrcaAI.Type.BONES) {
							m_orcaAI.addMaxillaSegmentation(m_Controller);
							m_orcaAI.addMandibleSegmentation(m_Controller);
						} else {
							m_orcaAI.addToothSegmentations(m_Controller);
						}
					}

				} else {
					m_orcaAI.startAlgoCT();
					do {
						if (progressMonitor.isCanceled()){
							m_orcaAI.cancelAlgoCT();
							break;
						}

						progress = m_orcaAI.getAlgoCTProgress();
						progressMonitor.setProgress(progress);
						RxLogWriter.LOG.debug("AlgoCT Progress: " + progress);
						if (progress < 0) {
							throw new Exception("Something went wrong with algoCT!");
						}

						Thread.sleep(1000);
					}
					while (progress <= 100) ;

					if (!progressMonitor.isCanceled()) {
						// Nerves go into both controllers, then m_NerveObjGrp.updateNerves
						// refreshes the nerve objects from them.
						m_orcaAI.addMandibularNerves(m_Controller, m_ImageController);
						m_NerveObjGrp.updateNerves();
					}

				}

			} catch (Exception e) {
				// Failures are only logged; the user sees the monitor close with no error dialog.
				RxLogWriter.LOG.catching(e);
			} finally {
				// Releasing and clearing m_orcaAI here, whatever the outcome, is what lets
				// launchOrcaAI run again.
				m_orcaAI.release();
				m_orcaAI = null;
				progressMonitor.close();
			}

		});
		t.start();
	}


	protected JPanel createToolsButtonPanel() {
		Action action = null;
		// Shared by the buttons that act as toggles; the airways and test volume buttons pass
		// false and are plain buttons.
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

		if (m_IsViewer == false) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// A dialog that is already showing is left as it is; otherwise a new
					// ReslicerDlg replaces the previous reference.
					if (m_ReSlicerDlg != null && m_ReSlicerDlg.isShowing()) {
						return;
					}
					m_ReSlicerDlg = new ReslicerDlg(m_DialogOwner, VoxelCubeUI.this, m_Img3DModule, m_ResliceDlgButton, m_ImageController, m_Controller);
					m_ReSlicerDlg.setVisible(true);
				}
			};

			m_ResliceDlgButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D
					.loadIcon("i_reslicer.png"), ResImg3D.loadIcon("i_reslicer_s.png"), ResImg3D
					.loadIcon("i_reslicer_h.png"), ResImg3D.L_VOLUME_RESLICER, toggleButton, "ResImg3D.L_VOLUME_RESLICER");
			buttonList.add(m_ResliceDlgButton);
		}

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {

				try {
					SegmentationReluJob reluJob = new SegmentationReluJob(m_Img3DModule);

					CImage currentImage = m_Img3DModule.m_ImageController.getCImage();
					String dicomPath = currentImage.getStringAttrib(1);
					reluJob.setPathToCbctFile(dicomPath);


					reluJob.addMaxillaAndMandible();
					reluJob.addNerves();
					reluJob.addAirwaysAndSinuses();
					reluJob.addTeeth();
					reluJob.addFusedTeeth();
					reluJob.addSoftTissue();
					reluJob.addTeethLocalisation();

					ImageInfo info = new ImageInfo();
					info.setPatientID(m_Img3DModule.getPatient().getPersonID());
					info.setImageType(8);
					LinkedList<ImageInfo> surfaceModelInfos = m_Img3DModule.m_ImagingProxy.getImageInfos(info);
					SurfaceOverlay ioScanUpper = null;
					SurfaceOverlay ioScanLower = null;

					for (ImageInfo iinfo : surfaceModelInfos) {
						CImage image = m_Img3DModule.m_ImagingProxy.getCImage(iinfo, false, false);
						for (CSurfaceOverlay overlay : image.getCSurfaceOverlays()){
							SurfaceOverlay surfaceOverlay = overlay.getSurfaceOverlay();
							if (surfaceOverlay.getCommentText().equals("Upper")){
								ioScanUpper = surfaceOverlay;
							}
							if (surfaceOverlay.getCommentText().equals("Lower")){
								ioScanLower = surfaceOverlay;
							}
						}
					}

					if (ioScanUpper != null) {
						reluJob.setPathToUpperIOScan(ioScanUpper.getOriginalFile());
					}
					if (ioScanLower != null) {
						reluJob.setPathToLowerIOScan(ioScanLower.getOriginalFile());
					}

					reluJob.startJob(m_Img3DModule);

				} catch (Exception ex) {
					RxLogWriter.LOG.info("Failed to read images for automated segmentation:" + ex.getMessage());
				}
			}
		};


		// The jaw segmentation toggle needs editing mode, rendering, and either segmentation or
		// jaw tracking enabled.
		if (m_IsViewer == false && m_RendereringEnabled
				&& (m_Img3DModule.isSegmentationEnabled() || m_Img3DModule.getFeatureQueryHelper().isJawTrackingEnabled())) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					JToggleButton button = (JToggleButton) e.getSource();
					// When selected and the feature is licensed, a worker thread first prepares
					// the surgery UI if none exists, showing its progress monitor, then starts the
					// wizard in surgery mode; when unlicensed, the wizard starts directly on the
					// event thread without surgery mode.
					if (button.isSelected()) {
						if (m_Img3DModule.m_App
								.isFeatureLicensed(190) == true) {
							Thread t = new Thread(() -> {
								RxProgressMonitor progressMonitor = null;
								if (m_Img3DModule.getSurgeryUI() == null) {
									progressMonitor = m_Img3DModule
											.initSurgeryUI(ResImg3D.MSG_PREPARING_SURGERY);
								}
								useJawSegmentationDialog(true);
								if (progressMonitor != null) {
									progressMonitor.close();
								}
							});
							t.start();
						} else {
							useJawSegmentationDialog(false);
						}
					} else {
						// Deselecting restores the wizard defaults, hides ceph points and calls
						// setJawSegmentationMode with the same "E" argument but false, the reverse
						// of the call in useJawSegmentationDialog.
						jawSegmentationWizard_.returnDefaultSettings(true);
						m_JawSegmentationWizardButton.setSelected(false);
						m_Controller.setShowCephPoints(false, false);
						m_Controller.setJawSegmentationMode("E", false);
					}
				}
			};
			AbstractButton button = (AbstractButton) ButtonFactory.createButton(action, ResImg3D
							.loadIcon("i_jaw_wizard.png"), ResImg3D.loadIcon("i_jaw_wizard_s.png"),
					ResImg3D.loadIcon("i_jaw_wizard_h.png"), ResImg3D.L_JAW_SEGMENTATION, toggleButton, "ResImg3D.L_JAW_SEGMENTATION");
			buttonList.add(button);
			m_JawSegmentationWizardButton = (JToggleButton) button;
		}

		// The jaw tracking toggle needs only jaw tracking enabled, besides editing mode and
		// rendering.
		if (m_IsViewer == false && m_RendereringEnabled
				&& (m_Img3DModule.getFeatureQueryHelper().isJawTrackingEnabled())) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					JToggleButton button = (JToggleButton) e.getSource();
					if (button.isSelected()) {
						// Selecting shows the tracking label, opens the FIFO slot at
						// jawTrackingBallFifoIndex_ and resets the tracking dialog; deselecting
						// hides the label and closes the same slot.
						jawTrackingBallFifoLabel_.setVisible(true);
						m_PanelFiFo.open(jawTrackingBallFifoIndex_);
						jawTrackingBallDialog_.setInitialState();

					} else {
						jawTrackingBallFifoLabel_.setVisible(false);
						m_PanelFiFo.close(jawTrackingBallFifoIndex_);
					}


				}

			};
			// This button reuses the jaw segmentation label text and has no hover icon.
			AbstractButton button = (AbstractButton) ButtonFactory.createButton(action, ResImg3D
							.loadIcon("i_jaw_motion_tracking.png"), ResImg3D.loadIcon("i_jaw_motion_tracking_s.png"),
					null, ResImg3D.L_JAW_SEGMENTATION, toggleButton, "ResImg3D.L_JAW_SEGMENTATION");
			buttonList.add(button);
			m_JawTrackingBallDlgButton = (JToggleButton) button;
		}

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Object[] oInfo = m_PanelX.getPanel().getOrientationInfo();
				// Nothing happens when the panel reports no orientation info; otherwise the first
				// entry is cast to CubeOrientation and each click builds a fresh AirwaysTool
				// before entering airways mode.
				if (oInfo.length > 0) {
					m_AirwaysTool = new AirwaysTool((CubeOrientation) oInfo[0]);
					m_PanelX.getPanel().SetAirwaysTool(m_AirwaysTool);
					beginAirwaysMode();
					// Other exclusive buttons are deselected so airways mode does not run
					// alongside another exclusive tool.
					unselectOtherExclusiveButtons(m_AirwaysButton);
				}
			}
		};

		m_AirwaysButton = (JButton) ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_airways.png"),
				ResImg3D.loadIcon("i_airways_s.png"),
				ResImg3D.loadIcon("i_airways_h.png"),
				ResImg3D.L_EXTRACT_AIRWAYS, false, "ResImg3D.L_EXTRACT_AIRWAYS");
		buttonList.add(m_AirwaysButton);

		if(isAccuracyMode_) {
			//region TestVolumeButton
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					//Select the accuracy test input file
					RxFileFilter ff = new RxFileFilter(new String[]{"txt"});
					File importDir = null;
					// The chooser opens with a null start directory, and only the first selected
					// file is used.
					File[] files = UITools.openFileChooser(VoxelCubeUI.this, ff, importDir, "Select accuracy test input file",
							RxText.L_OPEN, false, true, false, true, false);
					if (files != null && files.length > 0) {
						SurgeryTestVolumeGenerator surgeryTestVolumeGenerator = new SurgeryTestVolumeGenerator(files[0].getAbsolutePath(),
								653, 653, 653, 0.4, m_Img3DModule.m_App);
					}
				}
			};
			JButton testVolumeButton = (JButton) ButtonFactory.createButton(action,
					ResImg3D.loadIcon("i_accuracy_test_OnDark.png"),
					ResImg3D.loadIcon("i_accuracy_test_s.png"),
					null, "Create a volume for surgery accuracy tests", false, "testVolumeButton");
			buttonList.add(testVolumeButton);

		}
		//endregion

		if (m_Img3DModule.isSegmentationEnabled()) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					JToggleButton button = (JToggleButton) e.getSource();
					onToothSegmentation(button);

				}
			};
			// Fills the inherited m_ToothSegmentationButton, which therefore stays unset when
			// segmentation is disabled.
			m_ToothSegmentationButton = (JToggleButton) ButtonFactory.createButton(action,
					ResImg3D.loadIcon("i_tooth_segmentation_wizard.png"),
					ResImg3D.loadIcon("i_tooth_segmentation_wizard_s.png"),
					null, ResImg3D.L_TOOTH_SEGMENTATION, toggleButton, "ResImg3D.L_TOOTH_SEGMENTATION");
			buttonList.add(m_ToothSegmentationButton);
		}

		// Intraoral scan import is offered only outside viewer mode; the click is passed straight
		// to the module.
		if (m_IsViewer == false) {
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					m_Img3DModule.onImportIOS(e);
				}
			};

			m_ButtonIOScanImport = (JToggleButton) ButtonFactory.createButton(action,
					ResImg3D.loadIcon("i_imp_planscan.png"),
					ResImg3D.loadIcon("i_imp_planscan_s.png"),
					null, ResImg3D.TIP_FIT_MODEL, toggleButton, "ResImg3D.L_FIT_MODEL");
			buttonList.add(m_ButtonIOScanImport);
		}


		int buttonsPerRow = 6;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// Every collected button goes into one toolbar panel titled "Tools", laid out with six per
		// row passed as a negative count.
		JPanel tbg0 = RomexisToolBar.createToolBarPanel("Tools", buttonList, -buttonsPerRow,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_EXPLORER_S2, true, false);
		buttonPanel.add(tbg0);
		buttonPanel.setOpaque(false);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// A plain String entry goes in ahead of the buttons, so the popup list holds the group
		// name followed by that group's buttons.
		m_PopupButtonList.add(new String("Tools"));
		m_PopupButtonList.addAll(buttonList);
		return buttonPanel;
	}


	/**
	 * Switches the controller to jaw segmentation mode, resets the 3D view
	 * and starts the jaw segmentation wizard.
	 */
	public void useJawSegmentationDialog(boolean surgerySegmentation) {
		// The order matters: the controller enters jaw segmentation mode first, the first
		// orientation's view is reset and turned, and only then does the wizard initialise. This
		// runs on the worker thread in the licensed path and on the event thread otherwise.
		m_Controller.setJawSegmentationMode("E", true);
		m_Orientations[0].resetView(true);
		m_Orientations[0].cubeTurned(true);
		jawSegmentationWizard_.initSegmentation(surgerySegmentation);
	}


	/**
	 * Hides the reslicer and 3D filter buttons for the viewer
	 */
	public void hideButtonsFromViewer() {
		// The reslicer button is null when the panel was built in viewer mode, hence the check.
		if (m_ResliceDlgButton != null) {
			m_ResliceDlgButton.setVisible(false);
		}
		if (m_3DFilterButton != null) {
			m_3DFilterButton.setVisible(false);
		}
	}

	/**
	 *	Creates the adjust panel with the thickness combo, the sliders and the adjust buttons stacked vertically.
	 */
	@Override
	protected JPanel createAdjustPanel()
	{
		JPanel rightPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		rightPanel.setOpaque(false);
		rightPanel.setBackground(LAFConstants.grey7);
		rightPanel.setAlignmentX(.5f);


		//Define the panel which holds the thickness combo panel
		JPanel comboboxPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		comboboxPanel.setOpaque(false);
		comboboxPanel.setBackground(LAFConstants.grey7);
		comboboxPanel.setAlignmentX(.5f);

		// The thickness combo gets its own vertical wrapper panel so it is centred like the
		// sliders and buttons below it.
		comboboxPanel.add(createThicknessComboPanel());

		rightPanel.add(comboboxPanel);

		//#region SECOND BOX - SLIDERS

		rightPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		JPanel panel = createAdjustPanelSliders();
		panel.setOpaque(false);
		rightPanel.add(panel);
		//#endregion



		//#region THIRD BOX - ADJUST BUTTONS
		rightPanel.add(Box.createRigidArea(new Dimension(0, 14)));
		// The adjust buttons use the S1 toolbar sub-id, while the tools bar uses S2.
		JPanel buttonPanel = createAdjustButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_EXPLORER_S1);
		rightPanel.add(buttonPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		//#endregion THIRD BOX





		return rightPanel;
	}





}
