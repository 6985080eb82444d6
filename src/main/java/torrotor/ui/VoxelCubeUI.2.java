/*
 * Builds a 3D volume explorer view. A centre area holds three slice views, for the X, Y and Z
 * axes, and an optional 3D renderer. A right-hand control column holds collapsible tool groups.
 * create_GUI registers the slice views and the renderer with the controller as listeners, so they
 * all redraw from the same slice, mode and model state. Each tool group is registered with the
 * shared m_PanelFiFo under a sequential index, which its header's click handler later uses to open
 * or close it. The window, level and sharpen sliders push their values into the image controller,
 * which rebuilds its lookup table and notifies its listeners.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.PrintOptions;
import torrotor.panoramic.ScrollPanel;
import torrotor.res.ResImg3D;
import torrotor.segmentation.JawSegmentationWizard;

import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;

/**
 * Acts as its own slice-change listener and action-mode listener. Collaborators that are used but
 * not declared here, such as m_Controller, m_ImageController, m_RendererPanel, m_PanelFiFo and the
 * sliders, come from the superclass and must be set before create_GUI runs.
 */
public class VoxelCubeUI extends AbstractUI implements IArtefactCtrl, ModuleChangeListener, SliceChangeListener,
		ActionModeChangeListener {
	/**
	 * The three axis views; each is registered with the controller as a slice-change listener in
	 * create_GUI.
	 */
	private ScrollPanel m_PanelX;
	private ScrollPanel m_PanelY;
	private ScrollPanel m_PanelZ;
	/**
	 * Each container wraps one axis view; m_ContainerR wraps the renderer and stays null when
	 * there is no renderer panel.
	 */
	private JPanel m_ContainerX;
	private JPanel m_ContainerY;
	private JPanel m_ContainerZ;
	private JPanel m_ContainerR;
	private JPanel m_CenterPanel;
	/**
	 * The left column holds Y above Z; the right column holds X and then either the renderer or a
	 * notice.
	 */
	JPanel m_CenterPanelLeft;
	JPanel m_CenterPanelRight;

	private Action m_ActionQuickshot;

	/**
	 * The jaw segmentation, jaw tracking ball and tooth segmentation groups are built only when
	 * their features are enabled; their FIFO index fields keep the initial 0 otherwise.
	 */
	private JawSegmentationWizard jawSegmentationWizard_;
	private JPanel jawSegmentationFifoLabel_;
	private int jawSegmentationFifoIndex_ = 0;
	private JPanel jawTrackingBallFifoLabel_;
	private JPanel jawTrackingBallPanel_;
	private int jawTrackingBallFifoIndex_ = 0;
	private JPanel m_ToothSegmentationFiFoLabel;
	private JPanel m_ToothSegmentationPanel;
	private SegmentedToothNavigationPanel m_ToothNavigator;
	private JPanel m_ToothNavigationPanel;
	private JPanel m_ToothNavigationLabelPanel;
	private Component m_ToothNavigationPanelPadding;
	private int m_ToothSegFifoIndex = 0;
	private Component m_AIPanel;
	/**
	 * Unlike the other optional indexes, this one is assigned before the AI check. When the AI
	 * group is absent, it holds the same number that the rendering group then takes.
	 */
	private int m_AIFifoIndex;
	private JPanel m_AILabelPanel;

	/**
	 * Group headers and panels are added to m_ControlPanel in the same order as their FIFO
	 * indexes. The whole method dereferences the controllers and module, so they must already
	 * exist.
	 */
	private void create_GUI() {

		/*
		 * Layout is BoxLayout
		 */
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		/*
		 * Sends signal to restore the R-panel to the previous size
		 */
		m_ActionRestore = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {

				restorePanels(false, true);

			}
		};

		/*
		 * Sends signal to maximize the R-panel
		 */
		m_ActionMaxR = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				maximizeR();
			}
		};

		/*
		 * Sends signal to make a quick-shot screen capture
		 */
		m_ActionQuickshot = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// A worker thread runs the quickshot so the 200 ms pause does not stall the event
				// thread. The renderer enters quickshot mode, and after the pause the mode is
				// cleared on the event thread. A second invokeLater then queues the capture behind
				// the events that clearing the mode may post.
				Thread invertThread = new Thread(new Runnable() {
					public void run() {
						try {
							m_RendererPanel.onQuickshot(true);
							Thread.sleep(200);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									m_RendererPanel.onQuickshot(false);

									SwingUtilities.invokeLater(new Runnable() {
										public void run() {
											// Captures only the renderer panel, with a count of 1
											// and default PrintOptions.
											IPrintablePanel[] panels = { m_RendererPanel };
											PrintOptions options = new PrintOptions();
											onQuickshot(panels, 1, false, true, false, false, options);

										}
									});

								}
							});
						} catch (Exception e) {
							// Any failure here, including an interrupted sleep, is only logged,
							// and no capture is made.
							RxLogWriter.LOG.catching(e);
						}
					}
				});
				invertThread.start();

			} // actionPerformed

		}; // action listener

		/*
		 * Slice panels for the X, Y and Z dimensions
		 */
		m_PanelX = new ScrollPanel(this, m_ImageController, m_Controller, "X");
		m_PanelY = new ScrollPanel(this, m_ImageController, m_Controller, "Y");
		m_PanelZ = new ScrollPanel(this, m_ImageController, m_Controller, "Z");

		/*
		 * We register these panels to be listened to for slice change events
		 */
		m_Controller.addSliceChangeListener(getUIKey(), m_PanelX);
		m_Controller.addSliceChangeListener(getUIKey(), m_PanelY);
		m_Controller.addSliceChangeListener(getUIKey(), m_PanelZ);
		// This view registers itself for slice and action-mode changes under the same UI key as
		// its panels.
		m_Controller.addSliceChangeListener(getUIKey(), this);
		m_Controller.addModeChangeListener(getUIKey(), this);

		if (m_RendereringEnabled) {

			try {
				// Probes for the Java3D canvas class. If it cannot be loaded, the Throwable, which
				// also covers linkage errors, is logged, and none of the renderer buttons or
				// listeners below are attached.
				Class.forName("javax.media.j3d.Canvas3D");

				m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
				m_RendererPanel.addQuickshotButton(m_ActionQuickshot);

				// The renderer follows slice, mode, annotation, image, landmark, jaw tracking and
				// segmentation changes, so it redraws on any of them.
				m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
				m_ImageController.addImageChangeListener(m_RendererPanel);
				m_Controller.addAnatomicLandmarkCollectionChangeListener(m_RendererPanel);
				m_Controller.addJawTrackingModelChangeListener(m_RendererPanel);
				m_Controller.addSegmentationModelChangeListener(m_RendererPanel);

			} catch (java.lang.Throwable t) {
				RxLogWriter.LOG.debug("Java3D Init Error");
				RxLogWriter.LOG.error(t);

			}
		}

		/*
		 * Containers for the slice panels
		 */
		m_ContainerX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ContainerX.add(m_PanelX);
		m_ContainerX.setOpaque(false);

		m_ContainerY = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ContainerY.add(m_PanelY);
		m_ContainerY.setOpaque(false);

		m_ContainerZ = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_ContainerZ.add(m_PanelZ);
		m_ContainerZ.setOpaque(false);

		/*
		 * Center
		 */
		m_CenterPanel = new JPanel();
		m_CenterPanel.setLayout(new BoxLayout(m_CenterPanel, BoxLayout.X_AXIS));
		m_CenterPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		m_CenterPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);

		/*
		 * Set the background color
		 */
		m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		/*
		 * Left panel
		 */
		m_CenterPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CenterPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanelLeft.setOpaque(false);

		/*
		 * Right panel
		 */
		m_CenterPanelRight = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_CenterPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_CenterPanelRight.setOpaque(false);

		/*
		 * 2D
		 */
		m_CenterPanel.add(m_CenterPanelLeft);
		m_CenterPanel.add(m_CenterPanelRight);

		m_CenterPanelLeft.add(m_ContainerY);
		m_CenterPanelRight.add(m_ContainerX);

		m_CenterPanelLeft.add(m_ContainerZ);

		m_ContainerX.setOpaque(false);
		m_ContainerY.setOpaque(false);
		m_ContainerZ.setOpaque(false);
		m_PanelX.setOpaque(false);
		m_PanelY.setOpaque(false);
		m_PanelZ.setOpaque(false);
		m_CenterPanel.setOpaque(false);
		m_CenterPanelLeft.setOpaque(false);
		m_CenterPanelRight.setOpaque(false);

		/*
		 * 3D
		 */
		if (m_RendererPanel == null) {
			if (m_RendereringEnabled) {
				JLabel label = new JLabel(ResImg3D.MSG_JAVA3D_NOT_INSTALLED);
				m_CenterPanelRight.add(label);
			}
		} else {
			m_ContainerR = createRendPanel(true);
			m_ContainerR.setBackground(Color.BLACK);
			m_CenterPanelRight.add(m_ContainerR);
			m_ContainerR.setOpaque(false);
		}

		/*
		 * Center panel into the general Panel
		 */
		add(m_CenterPanel);
		this.setBackground(Color.BLACK);

		/*
		 * Right Main Toolbar with Options
		 */
		m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ControlPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		/*
		 * Toolbar border Panel
		 */
		Border inner = new RoundedBorder(10, 1.5f, LAFConstants.TOOLBAR_BORDER_DARK);
		Border outer = BorderFactory.createEmptyBorder(0, 3, 0, 2);
		m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));

		/*
		 * Add main panel to the ui
		 */
		m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);
		m_ControlPanel.setOpaque(false);

		RomexisToolBar.registerMainToolBar(m_ControlPanel,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER, "3D Explorer");

		/*
		 * Right toolbar panel
		 */
		int fifoIndex = 0;

		/*
		 * Tooth navigation panel (not in the viewer)
		 */
		if (!m_IsViewer) {
			// Copied into a final local because the anonymous listener cannot capture the counter,
			// which keeps changing.
			final int toothNavigFifoIndex = fifoIndex;
			m_ToothNavigator = new SegmentedToothNavigationPanel(m_Controller, null, "E");
			m_ToothNavigationLabelPanel = getExpandLabelPanel(ResImg3D.L_TOOTH_NAVIGATION, true);
			m_ToothNavigationPanel = m_ToothNavigator.getPanel();
			m_ToothNavigationPanelPadding = Box.createVerticalStrut(2);
			m_ToothNavigator.addRelatedPanel(m_ToothNavigationLabelPanel);
			m_ToothNavigator.addRelatedPanel(m_ToothNavigationPanelPadding);
			m_ToothNavigationLabelPanel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// A visible group closes on click. A hidden group opens only when an image is
					// loaded, so clicks before an image exists do nothing.
					if (m_ToothNavigationPanel.isVisible()) {
						m_PanelFiFo.close(toothNavigFifoIndex);
					} else {
						if (m_ImageController.imageAvailable()) {
							m_PanelFiFo.open(toothNavigFifoIndex);
						}
					}
				}
			});

			m_PanelFiFo.addElement(toothNavigFifoIndex, m_ToothNavigationPanel, m_ToothNavigationLabelPanel, 18, false);
			// Starts hidden; from here on the FIFO's open and close calls decide visibility.
			m_ToothNavigationPanel.setVisible(false);
			m_ControlPanel.add(m_ToothNavigationLabelPanel);
			m_ControlPanel.add(m_ToothNavigationPanel);
			m_ControlPanel.add(m_ToothNavigationPanelPadding);
			fifoIndex++;
		}

		/*
		 * Adjust Panel
		 */
		final int adjustFifoIndex = fifoIndex;
		m_AdjustPanel = createAdjustPanel();
		m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true);
		// The wrapper replaces the field. The click handler reads the field at click time, and
		// addElement receives the same wrapper, so both act on it and not on the inner panel.
		m_AdjustPanel = UITools.wrapInStrutPanel(m_AdjustPanel);
		m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {

				if (m_AdjustPanel.isVisible()) {
					m_PanelFiFo.close(adjustFifoIndex);
				} else {
					// if there is an image, show the panel
					if (m_ImageController.imageAvailable()) {
						m_PanelFiFo.open(adjustFifoIndex);
					}
				}
			}
		});

		m_PanelFiFo.addElement(adjustFifoIndex, m_AdjustPanel, m_AdjustLabelPanel, 0, false);
		m_AdjustPanel.setVisible(false);
		m_ControlPanel.add(m_AdjustLabelPanel);
		m_ControlPanel.add(m_AdjustPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		fifoIndex++;

		/*
		 * Tools Panel
		 */
		final int toolsFifoIndex = fifoIndex;
		m_EToolsPanel = createToolsPanel();
		m_EToolsLabelPanel = getExpandLabelPanel("Tools", true);
		m_EToolsPanel = UITools.wrapInStrutPanel(m_EToolsPanel);
		m_EToolsLabelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				if (m_EToolsPanel.isVisible()) {
					m_PanelFiFo.close(toolsFifoIndex);
				} else {
					if (m_ImageController.imageAvailable()) {
						m_PanelFiFo.open(toolsFifoIndex);
					}
				}
			}
		});
		m_PanelFiFo.addElement(fifoIndex, m_EToolsPanel, m_EToolsLabelPanel, 0, false);
		m_EToolsPanel.setVisible(false);
		m_ControlPanel.add(m_EToolsLabelPanel);
		m_ControlPanel.add(m_EToolsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		fifoIndex++;

		// The wizard needs rendering plus either jaw tracking or segmentation. It is used right
		// after createJawSegmentationPanel, which therefore must assign jawSegmentationWizard_.
		if ((m_Img3DModule.getFeatureQueryHelper().isJawTrackingEnabled() || m_Img3DModule.isSegmentationEnabled())
				&& m_Img3DModule.isRenderingEnabled()) {

			/*
			 * Jaw seg wizard panel
			 */
			jawSegmentationFifoIndex_ = fifoIndex;
			createJawSegmentationPanel();
			jawSegmentationWizard_.setVisible(false);
			m_ControlPanel.add(jawSegmentationWizard_);
			m_PanelFiFo.addElement(jawSegmentationFifoIndex_, jawSegmentationWizard_, jawSegmentationFifoLabel_, 0,
					false);
			fifoIndex++;

		}

		/*
		 * Jaw seg trackball panel
		 */
		if (m_Img3DModule.getFeatureQueryHelper().isJawTrackingEnabled() && m_Img3DModule.isRenderingEnabled()) {
			// Takes the next slot only when jaw tracking and rendering are both enabled, so the
			// slots after it shift down by one otherwise.
			jawTrackingBallFifoIndex_ = fifoIndex;
			jawTrackingBallPanel_ = createJawTrackingBallSegmentationPanel();
			jawTrackingBallPanel_.setVisible(false);
			m_ControlPanel.add(jawTrackingBallPanel_);
			m_PanelFiFo.addElement(jawTrackingBallFifoIndex_, jawTrackingBallPanel_, jawTrackingBallFifoLabel_, 0,
					false);
			fifoIndex++;
		}

		/*
		 * Tooth Seg Panel
		 */
		if (m_Img3DModule.isSegmentationEnabled()) {
			m_ToothSegFifoIndex = fifoIndex;
			m_ToothSegmentationPanel = createToothSegmentationPanel();
			m_ToothSegmentationPanel.setVisible(false);
			m_ControlPanel.add(m_ToothSegmentationPanel);
			m_PanelFiFo.addElement(m_ToothSegFifoIndex, m_ToothSegmentationPanel, m_ToothSegmentationFiFoLabel, 0,
					false);
			fifoIndex++;
		}

		/*
		 * Annotations panel
		 */
		final int annoFifoIndex = fifoIndex;
		m_AnnotationsPanel = createAnnotationToolPanel();
		m_ToolsLabelPanel = getExpandLabelPanel(ResImg.L_ANNOTATION, true);
		m_AnnotationsPanel = UITools.wrapInStrutPanel(m_AnnotationsPanel);

		/*
		 * Mouse click
		 */
		m_ToolsLabelPanel.addMouseListener(new MouseAdapter() {
			// Unlike the other groups, Annotations opens without checking whether an image is
			// available.
			public void mousePressed(MouseEvent me) {
				// Show/hide current toolbar
				if (m_AnnotationsPanel.isVisible()) {
					m_PanelFiFo.close(annoFifoIndex);
				} else {
					m_PanelFiFo.open(annoFifoIndex);
				}
			}
		});

		m_PanelFiFo.addElement(annoFifoIndex, m_AnnotationsPanel, m_ToolsLabelPanel, 18, false);
		m_AnnotationsPanel.setVisible(false);
		m_AnnotationsPanel.setOpaque(false);
		m_ControlPanel.add(m_ToolsLabelPanel);
		m_ControlPanel.add(m_AnnotationsPanel);
		m_ControlPanel.add(Box.createVerticalStrut(2));
		fifoIndex++;

		/*
		 * Check if A.I. enabled (folder)
		 */
		Path path = Paths.get("c:\\programdata\\examplevendor\\orca");
		boolean aiEnabled = Files.exists(path);
		m_AIFifoIndex = fifoIndex;

		if (aiEnabled) {
			m_AIPanel = createAIPanel();
			m_AIPanel.setVisible(false);
			m_AIPanel = UITools.wrapInStrutPanel(m_AIPanel);
			m_AILabelPanel = getExpandLabelPanel("AI Tools", true);
			m_AILabelPanel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					// Show/hide current toolbar
					if (m_AIPanel.isVisible()) {
						m_PanelFiFo.close(m_AIFifoIndex);
					} else {
						m_PanelFiFo.open(m_AIFifoIndex);
					}
				}
			});
			// Struts of 8 and 10 are placed around the AI panel instead of the single strut of 2
			// the other groups get.
			m_PanelFiFo.addElement(m_AIFifoIndex, m_AIPanel, m_AILabelPanel, 0, false);
			m_ControlPanel.add(m_AILabelPanel);
			m_ControlPanel.add(Box.createVerticalStrut(8));
			m_ControlPanel.add(m_AIPanel);
			m_ControlPanel.add(Box.createVerticalStrut(10));
			fifoIndex++;
		}

		/*
		 * 3D rendering panel
		 */
		if (m_RendererPanel != null) {
			final int rendFifoIndex = fifoIndex;
			m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true);
			m_RendPanel = createRendCntlPanel(true);

			/*
			 * Settings selection at the top of the rendering panel
			 */
			m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
			// The settings combo goes in at index 0 and a strut at index 1, so both sit above the
			// existing rendering controls before the panel is wrapped.
			m_RendPanel.add(m_RendSettingsSelectionPanel, 0);
			m_RendPanel.add(Box.createVerticalStrut(2), 1);

			/*
			 * Realign the panel (with margins)
			 */
			m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);

			/*
			 * Mouse click
			 */
			m_RendLabelPanel.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					// Show/hide current toolbar
					if (m_RendPanel.isVisible()) {
						m_PanelFiFo.close(rendFifoIndex);
					} else {
						if (m_ImageController.imageAvailable()) {
							m_PanelFiFo.open(rendFifoIndex);
						}
					}
				}
			});

			m_PanelFiFo.addElement(rendFifoIndex, m_RendPanel, m_RendLabelPanel, 18, false);
			m_RendPanel.setVisible(false);
			m_ControlPanel.add(m_RendLabelPanel);
			m_ControlPanel.add(m_RendPanel);
			m_ControlPanel.add(Box.createVerticalStrut(2));
			fifoIndex++;
		}

		/*
		 * Object Browser
		 */
		addObjectBrowserGroup(fifoIndex);

		/*
		 * Notify every listener component that the window slider has changed
		 */
		m_WindowSliderChangeListener = new ChangeListener() {
			// Takes the new window from the label update and pairs it with the controller's
			// current level. The lookup table is rebuilt before listeners are notified, so they
			// read the updated table.
			public void stateChanged(ChangeEvent e) {

				int window = updateWindowLabel();
				int level = m_ImageController.getLevelValue();

				m_ImageController.updateLookupTable(window, level);
				m_ImageController.lookupTableChanged();

			}
		};
		m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

		/*
		 * Notify every listener component that the level slider has changed
		 */
		m_LevelSliderChangeListener = new ChangeListener() {
			// Mirrors the window listener: the new level comes from the label update and is
			// combined with the current window.
			public void stateChanged(ChangeEvent e) {

				int level = updateLevelLabel();
				int window = m_ImageController.getWindowValue();

				m_ImageController.updateLookupTable(window, level);
				m_ImageController.lookupTableChanged();

			}
		};
		m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

		m_SharpenSliderChangeListener = new ChangeListener() {
			// Sharpen is stored separately from window and level but triggers the same
			// lookup-table notification.
			public void stateChanged(ChangeEvent event) {
				int sharpen = updateSharpenLabel();
				m_ImageController.setSharpen(sharpen);
				m_ImageController.lookupTableChanged();
			}
		};
		m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

		/*
		 * Default window, level and sharpen
		 */
		setWindow(m_ImageController.getDefaultWindow() / 16);
		setLevel(m_ImageController.getDefaultLevel() / 16);
		setSharpen(m_ImageController.getDefaultSharpen());

		// Zoom mode is switched on for this UI key last, after every panel and listener exists.
		m_Controller.setZoomMode(getUIKey(), true);
	}
}
