/*
 * Builds the cephalometric tools section of a 3D imaging control panel: an analysis selection
 * combo box on top, a toolbar of toggle buttons below it, and a landmark object browser panel
 * under that. Every button action and the combo forward to calls on the shared cephContainer_,
 * m_Controller, m_RendererPanel and cephObjectBrowsers_. Those fields must be set before
 * createCephalometricToolsPanel runs, because several buttons and the combo read their starting
 * state from them while being built. Choosing an analysis goes through onCephAnalysisComboAction,
 * which updates the container, resets controller and renderer state, refreshes the browsers and,
 * if it is open, the analysis dialog. The head orientation dialog is prepared on a separate worker
 * thread.
 */
package torrotor.ui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.vecmath.Matrix4d;
import belsatec.res.img.ResImg;
import belsatec.ui.IColorReceiver;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.ceph.AnalysisDialog;
import torrotor.ceph.CephContainer;
import torrotor.ceph.CephObjectBrowsers;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surgery.HeadOrientationDialog;
import torrotor.surgery.SurgeryUI;
import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.types.AnatomicLandmark;

/**
 * @see SurgeryUI
 */
public abstract class AbstractUI extends JPanel implements ActionModeChangeListener, ImageChangeListener, IColorReceiver {

	/**
	 * 3D view in which cephalometric points are used for measurements etc.
	 */
	protected RendererPanelRT m_RendererPanel;

	/**
	 * Shared by every instance because it is static and public. The combo box width is derived
	 * from it: 284 - 30 = 254 pixels.
	 */
	public static int m_ControlPanelWidth = 284;

	public ActionController m_Controller;
	
	public Img3DModule m_Img3DModule;

	/**
	 * Passed to createCephPointObjectBrowser as the width of the point browser.
	 */
	protected int m_ControlElementWidth = 277;

	/**
	 * Owns the analysis dialog. Its width also positions that dialog, so it must be non-null
	 * before initAnalysisDialog is called.
	 */
	protected Frame m_DialogOwner;

        /**
         * Stays null until initAnalysisDialog creates it. The show-analysis button calls
         * setVisible on it when the button is deselected.
         */
        protected AnalysisDialog analysisDialog_ = null;

	protected JToggleButton m_ShowAnalysisButton;

	/**
	 * Read while the toolbar is built, to set the starting selection of the plane, measurement and
	 * orientation-plane buttons.
	 */
	protected CephContainer cephContainer_;
	protected JPanel m_CephMeasPanel;
	public JToggleButton m_AddCephPointButton;
	protected JToggleButton m_SetOrientationButton;
	protected JToggleButton m_ShowOrientationPlanesButton;
	protected JToggleButton m_ExportToFileButton;
	protected JToggleButton m_ShowCephAnalysisPlanesButton;
	protected JToggleButton m_ShowCephPointsButton;
	protected JToggleButton m_ShowMeasurementsButton;

	protected JPanel m_CephAnalysisSelectionPanel;

	protected JComboBox<String> m_CephAnalysisSelectionCombo;

	/**
	 * Must be set before createCephPanel, which calls it straight away to build the point browser
	 * and the image info panel.
	 */
	protected CephObjectBrowsers cephObjectBrowsers_;


	/**
	 * Creates collapsible panel that encloses buttons for switching on/off
	 * cephalometric view settings (cephalometric planes, cephalometric points,
	 * etc.). Includes the
	 * {@link CephObjectBrowsers#createCephPointObjectBrowser(int)} object browser.
	 * 
	 * @return {@link JPanel} containing the cephalometric tools
	 */
	protected JPanel createCephalometricToolsPanel() {
		// Built first so that m_CephMeasPanel exists before it is hidden and appended below the
		// buttons.
		m_CephMeasPanel = createCephPanel();
		JPanel toolsPanel = PanelFactory.createEmptyPanel(1);

		toolsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		toolsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		JPanel buttonPanel = createCephalometricToolsButtonPanel();
		buttonPanel.setOpaque(false);
		m_CephMeasPanel.setVisible(false);
		m_CephAnalysisSelectionPanel = createCephAnalysisSelectionCombo();
		// Inserting the combo at index 0 and the strut at index 1 keeps the order fixed: combo,
		// gap, button bar, then the measurement panel appended after them.
		toolsPanel.add(m_CephAnalysisSelectionPanel, 0);
		toolsPanel.add(Box.createVerticalStrut(4), 1);
		toolsPanel.add(buttonPanel);
		toolsPanel.add(m_CephMeasPanel);
		buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// The caller receives this strut wrapper, not toolsPanel itself.
		toolsPanel = UITools.wrapInStrutPanel(toolsPanel);
		return toolsPanel;
	}

	/**
	 * Creates the panel that contains the object browser showing if all
	 * cephalometric points have been added to the current image or if some
	 * points are missing.
	 * 
	 * @return the panel with the image info and the object browser
	 */
	private JPanel createCephPanel() {
		// The browser is always created, but it only reaches the layout when a renderer panel
		// exists.
		ObjectBrowserGroupGeneric objGroup = cephObjectBrowsers_.createCephPointObjectBrowser(m_ControlElementWidth);
		JPanel imagePanel = cephObjectBrowsers_.createImageInfoPanel();
		JPanel groupsPanel = PanelFactory.createEmptyPanel(1);

		groupsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		groupsPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		groupsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);


		// Without a renderer panel the groups panel stays empty, and only the image info panel is
		// shown.
		if (m_RendererPanel != null)
			groupsPanel.add(objGroup.getBasePanel());

		JPanel panel = PanelFactory.createEmptyPanel(1);

		panel.add(Box.createVerticalStrut(2));
		panel.add(imagePanel);

		panel.add(groupsPanel);

		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);

		return panel;
	}

	/**
	 * Creates panel for the Cephalometric tool panel.
	 * <p>
	 * This panel contains a button bar with some buttons for configuring the
	 * cephalometric view.
	 * 
	 * @return a {@link JPanel} containing the button bar
	 */
	protected JPanel createCephalometricToolsButtonPanel() {

		// create control button panel
		Action action = null;
		// Set back to true before each button, so the export button, which has no assignment of
		// its own, is also created as a toggle button.
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		JPanel buttonPanel = PanelFactory.createEmptyPanel(1);

		// SET ADD CEPH POINT MODE
		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();

				// ask for selections if accuracy test mode selected
				if (cephContainer_.isAccuracyMode_ && b.isSelected()) {
					cephContainer_.downloadCephPointsForAccuracyTestMode();
					moveAnatomicLandmarksToCorrectSegment();
				}

				// The field is passed rather than the event source, so the mode always follows
				// this button's selected state.
				setAddCephPointMode(m_AddCephPointButton);
			}
		};
		m_AddCephPointButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_measurements_point.png"),
				ResImg3D.loadIcon("i_measurements_point_s.png"), null,
				ResImg3D.TIP_ADD_CEPH_POINT, toggleButton,
				"ResImg3D.TIP_ADD_CEPH_POINT");
		// The add-point, orientation and analysis buttons start unselected. The plane, point,
		// measurement and orientation-plane buttons copy their current state from the container or
		// the controller.
		m_AddCephPointButton.setSelected(false);
		buttonList.add(m_AddCephPointButton);

		// SET ORIENTATION
		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				// Only selecting the button starts the dialog. The worker thread deselects the
				// button again once the dialog's setVisible call returns.
				if (b.isSelected())
					launchHeadOrientationDialog();
			}
		};
		m_SetOrientationButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_orientation_dialog_32.png"),
				ResImg3D.loadIcon("i_orientation_dialog_32_s.png"), null,
				ResImg3D.TIP_SET_ORIENTATION, toggleButton,
				"ResImg3D.TIP_SET_ORIENTATION");
		m_SetOrientationButton.setSelected(false);
		buttonList.add(m_SetOrientationButton);

		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				// Selecting the button refreshes the dialog through updateAnalysisDialog.
				// Deselecting it hides the dialog and keeps the button unselected.
				if (b.isSelected()) {
					updateAnalysisDialog();
				} else {
					analysisDialog_.setVisible(false);
					m_ShowAnalysisButton.setSelected(false);
				}
			}
		};
		m_ShowAnalysisButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_table.png"),
				ResImg3D.loadIcon("i_table_s.png"), null,
				ResImg3D.TIP_CEPH_SHOW_ANALYSIS, toggleButton,
				"ResImg3D.TIP_CEPH_SHOW_ANALYSIS");
		m_ShowAnalysisButton.setSelected(false);
		buttonList.add(m_ShowAnalysisButton);

		// SHOW CEPH ANALYSIS PLANES
		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				setVisibilityOfCephAnalysisPlanes(b.isSelected());
			}
		};
		m_ShowCephAnalysisPlanesButton = (JToggleButton) ButtonFactory.createButton(action,
				ResImg3D.loadIcon("i_show_analysis_planes.png"),
				ResImg3D.loadIcon("i_show_analysis_planes_S.png"), null,
				ResImg3D.TIP_CEPH_SHOW_CEPH_PLANES, toggleButton,
				"ResImg3D.TIP_CEPH_SHOW_CEPH_PLANES");
		m_ShowCephAnalysisPlanesButton.setSelected(cephContainer_.areCephAnalysisPlanesVisible());
		buttonList.add(m_ShowCephAnalysisPlanesButton);

		// SHOW CEPH POINTS
		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				setVisibilityOfCephPoints(b.isSelected());
			}
		};
		m_ShowCephPointsButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_show_points.png"),
				ResImg3D.loadIcon("i_show_points_S.png"), null,
				ResImg3D.TIP_CEPH_SHOW_CEPH_LANDMARKS, toggleButton,
				"ResImg3D.TIP_CEPH_SHOW_CEPH_LANDMARKS");
		m_ShowCephPointsButton.setSelected(m_Controller.getShowCephPoints());
		buttonList.add(m_ShowCephPointsButton);

		// SHOW CEPH MEASUREMENTS
		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				setVisibilityOfCephAnalysisMeasurements(b.isSelected());
			}
		};
		m_ShowMeasurementsButton = (JToggleButton) ButtonFactory.createButton(action, ResImg.loadIcon("i_show_measurements.png"),
				ResImg.loadIcon("i_show_measurements_s.png"), null,
				ResImg3D.TIP_CEPH_SHOW_CEPH_MEASUREMENTS, toggleButton,
				"ResImg3D.TIP_CEPH_SHOW_CEPH_MEASUREMENTS");
		m_ShowMeasurementsButton.setSelected(cephContainer_.areCephAnalysisMeasurementsVisible());
		buttonList.add(m_ShowMeasurementsButton);

		// toolbar skin
		int subParID = RomexisToolBar.TOOLBAR_SUB_3DIMAGING_CEPH_S3;
		int panelID = RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_CEPH;
		// Subclasses of SurgeryUI get the surgery toolbar skin IDs; every other subclass keeps the
		// ceph IDs set just above.
		if (this instanceof SurgeryUI) {
			panelID = RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY; //we use surgery skin in surgery view.
			subParID = RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S5;
		}

		// SHOW HEAD ORIENTATION PLANES
		toggleButton = true;
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton b = (AbstractButton) e.getSource();
				setVisibilityOfHeadOrientationPlanes(b.isSelected());
			}
		};
		m_ShowOrientationPlanesButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_planes.png"),
				ResImg3D.loadIcon("i_planes_s.png"), null,
				ResImg3D.TIP_SHOW_ORIENTATION_PLANES, toggleButton,
				"ResImg3D.TIP_SHOW_ORIENTATION_PLANES");
		m_ShowOrientationPlanesButton.setSelected(cephContainer_.areHeadOrientationPlanesVisible());
		buttonList.add(m_ShowOrientationPlanesButton);

		// EXPORT TO FILE
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) { // choose the directory to export the analysis to
				// No starting folder is passed to the chooser.
				File importDir = null;

				File[] files = UITools.openFileChooser(AbstractUI.this, null, importDir,
						"Select folder", RxText.L_OPEN, false, true, false, true, true);

				// If the chooser returns null or an empty array, nothing is written. Only the
				// first selected entry is used as the export folder.
				if (files != null && files.length > 0) {
					String dir = files[0].getAbsolutePath();
					importDir = new File(dir);
					try {
						// Failures are only printed to standard error; the user gets no message.
						cephContainer_.writeAnalysisToFile(importDir, m_Img3DModule.getPatient());
					} catch (IllegalArgumentException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				// Runs whether or not anything was exported, so the export toggle always returns
				// to unselected and behaves like a push button.
				m_ExportToFileButton.setSelected(false);
			}
		};
		m_ExportToFileButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_generate_txt.png"),
				ResImg3D.loadIcon("i_generate_txt_s.png"), null,
				ResImg3D.L_EXPORT_ANALYSIS, toggleButton,
				"ResImg3D.L_EXPORT_ANALYSIS");
		buttonList.add(m_ExportToFileButton);

		// The negated count is passed to createToolBarPanel exactly as written.
		int buttonsPerRow = 6;
		JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_CEPHALOMETRIC_TOOLS,
				buttonList, -buttonsPerRow, panelID, subParID, true, false);
		buttonPanel.add(tbg0);

		buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		buttonPanel.setOpaque(false);

		return buttonPanel;
	}

	protected void initAnalysisDialog() {
            // Any earlier dialog is disposed before a new one is created, so this class keeps only
            // one. The new dialog always wraps the Perrotti analysis panel.
            if(analysisDialog_ != null)
                analysisDialog_.dispose();

            analysisDialog_ = new AnalysisDialog(m_DialogOwner,this,"TFA Perrotti Analysis",cephContainer_.getPerrottiAnalysisPanel());

            Dimension ss = m_DialogOwner.getSize();
            // Both coordinates come from the owner's width. For a width of 1600, x = 200 and y =
            // 1600 / 12 = 133.33, which is truncated to 133.
            analysisDialog_.setLocation((int) (ss.width / 8.), (int) (ss.width / 12.));
	}
	
	/** 
	 * Launch head orientation dialog
	 */
	private void launchHeadOrientationDialog() {
		// Landmark lookup, orientation computation and dialog construction run here, so the button
		// handler returns at once.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// get the landmarks used for the head orientation
				AnatomicLandmark orL = null;
				AnatomicLandmark poL = null;
				AnatomicLandmark poR = null;
				AnatomicLandmark ans = null;
				AnatomicLandmark sella = null;
				// When a type appears more than once, the last match wins. A type that is never
				// found stays null and is passed on as null.
				for (AnatomicLandmark l : m_Controller.getAnatomicLandmarks(-1)) {
					if (l.getType() == AnatomicLandmark.Type.LEFT_ORBITALE)
						orL = l;
					else if (l.getType() == AnatomicLandmark.Type.LEFT_PORION)
						poL = l;
					else if (l.getType() == AnatomicLandmark.Type.RIGHT_PORION)
						poR = l;
					else if (l.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE)
						ans = l;
					else if (l.getType() == AnatomicLandmark.Type.SELLA)
						sella = l;
				}
				
			    // Setting both delays to 0 makes the monitor allowed to pop up at once. Progress
			    // starts at 1 on a 0 to 100 scale, and the monitor is handed to the dialog to
			    // continue.
			    ProgressMonitor progressMonitor = new ProgressMonitor(getMainFrame(), ResImg3D.MSG_SURGERY_PREPARING_ORIENTATION_DIALOG, ResImg.L_PLEASE_WAIT + "...", 0, 100);
			    progressMonitor.setMillisToPopup(0);
			    progressMonitor.setMillisToDecideToPopup(0);
			    progressMonitor.setProgress(1);
				
				// The orientation the dialog can reset to is computed from the five landmarks
				// found above.
				Matrix4d resetOrientation = cephContainer_.getHeadOrientationUsingCephPoints(orL, poL, poR, ans, sella);
				// launch head orientation dialog
				HeadOrientationDialog headOrientationDialog = 
						new HeadOrientationDialog(m_Img3DModule, m_Controller, resetOrientation, getMainFrame(), ResImg3D.L_DEFINE_NATURAL_HEAD_ORIENTATION, true, progressMonitor);
				Dimension dialogSize = headOrientationDialog.getSize();
				headOrientationDialog.setLocation(getXCornerForDialog(dialogSize), getYCornerForDialog(dialogSize));
				headOrientationDialog.setAlwaysOnTop(true);
				headOrientationDialog.setVisible(true);
				m_SetOrientationButton.setSelected(false);
				// The return value is read after setVisible returns. Any value other than OK or
				// CANCEL is not logged.
				if (headOrientationDialog.getReturnValue() == JOptionPane.OK_OPTION)
					RxLogWriter.LOG.info("Head orientation change confirmed");
				else if (headOrientationDialog.getReturnValue() == JOptionPane.CANCEL_OPTION)
					RxLogWriter.LOG.info("Head orientation change cancelled");
			}
		});
		thread.start();
	}

	/**
	 * Creates widget which contains combo box for cephalometric analysis
	 * selection.
	 * 
	 * @return the panel wrapping the combo box
	 */
	public JPanel createCephAnalysisSelectionCombo() {
		JComboBox<String> cephAnalysis = new JComboBox<String>();
		cephAnalysis.setAlignmentX(Component.CENTER_ALIGNMENT);
		cephAnalysis.setEditable(false);
		// Only three analyses are offered here. onCephAnalysisComboAction also handles Ricketts
		// PA, Ricketts Lateral and Delaire, which can only reach it as an explicit argument.
		cephAnalysis.addItem("TFA Perrotti Analysis");
		cephAnalysis.addItem("Transversal Analysis");
		cephAnalysis.addItem("Orthognathic Surgery");
		// This runs before the listener is added, so it triggers no update. A non-editable
		// JComboBox ignores a value that is not in its list and keeps its current selection.
		cephAnalysis.setSelectedItem(cephContainer_.getSelectedAnalysis());
		PanelFactory.setDockedLookAndFeel(cephAnalysis);
		cephAnalysis.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Passing null makes the handler use the combo box's own selection.
				onCephAnalysisComboAction(null);
			}
		});
		cephAnalysis.setEnabled(true);
		LayoutTools.setComponentSize(cephAnalysis, m_ControlPanelWidth - 30, 32);
		cephAnalysis.setVisible(true);
		m_CephAnalysisSelectionCombo = cephAnalysis;

		JPanel wrapper = new JPanel();
		wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.X_AXIS));
		wrapper.setOpaque(false);
		wrapper.add(cephAnalysis);

		return wrapper;
	}

	/**
	 * Called when user selects a specific analysis from combo box
	 */
	public void onCephAnalysisComboAction(final String selectedAnalysis) {

		// By default the analysis to apply is whatever the combo box currently shows.
		String item = (String) m_CephAnalysisSelectionCombo.getSelectedItem();

		// use the given analysis and show the model's selection in the combo box
		if (selectedAnalysis != null) {
			item = selectedAnalysis;
			// The combo box is set to the container's selection from before this change. On
			// JComboBox, setSelectedItem fires action events, so the listener's nested call with
			// null can run here before the given analysis is applied below.
			m_CephAnalysisSelectionCombo.setSelectedItem(cephContainer_.getSelectedAnalysis());
		}

		// A hidden combo box or a null item stops the method before any container, controller or
		// browser update.
		if (!m_CephAnalysisSelectionCombo.isVisible() || item == null)
			return;

		// TFAPA
		if (item.equals("TFA Perrotti Analysis")) {
			cephContainer_.setSelectedAnalysis("TFA Perrotti Analysis");
		}
		// RICKETTSPA
		else if (item.equals("Ricketts PA")) {
			cephContainer_.setSelectedAnalysis("Ricketts PA");
		}
		// TransversalAnalisys
		else if (item.equals("Transversal Analysis")) {
			cephContainer_.setSelectedAnalysis("Transversal Analysis");
		}
		// RICKETTSPL
		else if (item.equals("Ricketts Lateral")) {
			cephContainer_.setSelectedAnalysis("Ricketts Lateral");
		}
		// DELAIRE
		else if (item.equals("Delaire")) {
			cephContainer_.setSelectedAnalysis("Delaire");
		}
		// ORTHOGNATHIC SURGERY
		else if (item.equals("Orthognathic Surgery")) {
			cephContainer_.setSelectedAnalysis("Orthognathic Surgery");
		}

		cephObjectBrowsers_.updateDistMeasurementButtonVisibility();

		// update cephalometric point mode
		if (m_AddCephPointButton.isSelected())
			m_Controller.setUserDefinedLandmarkAddingEnabled("Orthognathic Surgery".equals(cephContainer_.getSelectedAnalysis()));

		// The order matters. Models and planes are reset first. All landmarks are then deselected
		// before the next undefined one is selected. The browser and the related objects are
		// refreshed last, so they see the final selection.
		m_Controller.resetCephAnalysisModels();

		m_RendererPanel.resetCephPlanes();
		m_Controller.deselectAllLandmarks(m_Controller.getCurrentLandmarkConfiguration());
		cephObjectBrowsers_.trySelectNextUndefinedLandmark(m_Controller.getCurrentLandmarkConfiguration(), true);

		cephObjectBrowsers_.updateCephPointObjectBrowser();

		cephContainer_.updateCephPointRelatedObjects(null);

		// The dialog is refreshed only while its button shows it as open.
		if (m_ShowAnalysisButton.isSelected()) {
			updateAnalysisDialog();
		}
	}

	/**
	 * Sets the 3D view according to the given landmark.
	 * 
	 * @param landmark The landmark that is the target of the view.
	 */
	public void setViewAccordingToLandmark(AnatomicLandmark landmark) {
		// The container first computes the view for the landmark, then focuses on it in the
		// X-direction panel. The pan and tilt it now holds are copied to the ray tracing view,
		// with -1.0 passed as the third argument.
		cephContainer_.setViewAccordingToLandmark(landmark);
		cephContainer_.focusOnPoint(landmark, getPanel(CubeOrientation.DIR_X));
		m_RendererPanel.m_RayTracingPanel.setView(cephContainer_.getPan(), cephContainer_.getTilt(), -1.0);
		updateRenderingPlaneVisibility();
	}
}
