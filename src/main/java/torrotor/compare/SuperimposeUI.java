/*
 * The superimpose (compare) screen of the 3D module: a second volume of the patient is imported
 * and aligned with the first by pairs of landmarks, and both are shown blended in the sagittal
 * (CX), coronal (CY) and axial (CZ) views and in the shared renderer. Its control column holds the
 * adjust, superimpose, annotation, rendering and object browser groups.
 */
package torrotor.compare;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;

import cyrerex.LAFConstants;
import cyrerex.borders.RoundedBorder;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.View3d;
import sellemex.melmetra.ViewAttrib;

/**
 * Shows a second volume of the patient blended with the first in three slice views (m_PanelX,
 * m_PanelY, m_PanelZ) and the shared renderer, laid out in nested split panes beside a control
 * column whose collapsible groups are managed by m_PanelFiFo. The screen follows the action
 * controller through module, action mode and slice events and the image controller through image
 * events told apart by their numeric ids. When a module event enters this screen, the shared
 * renderer is moved into m_PanelR, and it is taken out again when the screen is left. A second
 * volume is imported on a worker thread; the landmark dialog is opened on the event thread and
 * calls back applyAlignment with the transformation it fitted. Most state changes first switch the
 * controller's generation state off and then restore it to m_Selected together with image
 * availability, so views are not regenerated halfway through a change.
 */
public class SuperimposeUI extends AbstractUI implements ModuleChangeListener, SliceChangeListener {

	private static final long serialVersionUID = 1L;

	/** The slice views of this screen, axial first. */
	private static final String[] KEYS = { Constant3D.CX, Constant3D.CY, Constant3D.CZ };

	/**
	 * Indices under which addGroup registers each group in m_PanelFiFo; openDefaultPanels opens
	 * the groups by these same indices.
	 */
	private static final int FIFO_ADJUST = 0;
	private static final int FIFO_SUPERIMPOSE = 1;
	private static final int FIFO_ANNOTATIONS = 2;
	private static final int FIFO_RENDERING = 3;
	private static final int FIFO_OBJECT_BROWSER = 4;

	private ScrollPanel m_PanelX;
	private ScrollPanel m_PanelY;
	private ScrollPanel m_PanelZ;
	/** Holder of the shared renderer while this screen is shown. */
	private JPanel m_PanelR;

	private JToggleButton m_ShowSagittalButton;
	private JToggleButton m_ShowCoronalButton;
	private JToggleButton m_ShowAxialButton;
	private JToggleButton m_MoveVolumeButton;
	private AbstractButton m_ImportButton;
	private AbstractButton m_RemoveButton;
	/** True while importVolume runs, so a second request is not started. */
	private volatile boolean m_Importing = false;

	/**
	 * Image id of the first volume that setImageVisible last set up in full; 0 means none, and
	 * image event 3 resets it so the next open is set up again.
	 */
	private int m_CurrentImageId = 0;

	/**
	 * The compare orientations of the image controller are handed to AbstractUI; m_Selected stays
	 * false until a module event enters this screen.
	 */
	public SuperimposeUI(Frame owner, boolean enableRenderer, RendererPanelRT rendererPanel, Img3DModule module, ImageController imageController, ActionController actionController) {
		super(owner, imageController.getCompareOrientations(), enableRenderer, rendererPanel, module, imageController, actionController);
		m_PanelFiFo = new PanelFiFo(true);
		createGUI();
		updateLocalSettingsState();
		m_Selected = false;
	}

	public void addAnnotationListener(AnnotationChangeListener listener) {
		m_Controller.addAnnotationChangeListener(getUIKey(), listener);
	}

	/**
	 * Each view is registered under this screen's UI key, so slice changes from the controller
	 * reach it directly.
	 */
	private ScrollPanel createScrollPanel(String key) {
		ScrollPanel panel = new ScrollPanel(this, m_ImageController, m_Controller, key);
		panel.setBackground(Color.BLACK);
		panel.resetImageCaches();
		m_Controller.addSliceChangeListener(getUIKey(), panel);
		return panel;
	}

	private JSplitPane createSplit(int orientation, java.awt.Component a, java.awt.Component b) {
		JSplitPane split = new JSplitPane(orientation, a, b);
		split.setOneTouchExpandable(true);
		// A resize weight of 0.5 shares any extra space equally between both sides of every split.
		split.setResizeWeight(0.5);
		split.setDividerSize(m_DividerSize);
		split.setBorder(null);
		split.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		return split;
	}

	/**
	 * Lays out the sagittal and coronal views on top, the axial view and the renderer below; then
	 * builds the control column.
	 */
	private void createGUI() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_Controller.addModeChangeListener(getUIKey(), this);
		m_Controller.addSliceChangeListener(getUIKey(), this);

		m_PanelX = createScrollPanel(Constant3D.CX);
		m_PanelY = createScrollPanel(Constant3D.CY);
		m_PanelZ = createScrollPanel(Constant3D.CZ);

		if (m_RendereringEnabled) {
			try {
				// Looks up a Java 3D class first: when the library is missing, the lookup throws,
				// the Throwable is logged, and the renderer is not registered for slice, mode,
				// annotation or image events.
				Class.forName("javax.media.j3d.Canvas3D");
				m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
				m_ImageController.addImageChangeListener(m_RendererPanel);
			} catch (Throwable t) {
				RxLogWriter.LOG.catching(t);
			}
		}
		m_ActionMaxR = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				maximizeR();
			}
		};
		m_ActionRestore = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				restorePanels();
			}
		};
		m_UpperPanel = createSplit(JSplitPane.HORIZONTAL_SPLIT, m_PanelX, m_PanelY);
		// Without a renderer an empty panel fills the lower right, so the layout still has four
		// quadrants.
		if (m_RendererPanel != null) {
			m_PanelR = createRendPanel(false);
			m_LowerPanel = createSplit(JSplitPane.HORIZONTAL_SPLIT, m_PanelZ, m_PanelR);
		} else {
			m_LowerPanel = createSplit(JSplitPane.HORIZONTAL_SPLIT, m_PanelZ, new JPanel());
		}
		m_CenterPanel = createSplit(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);
		add(m_CenterPanel);
		createControlPanel();
	}

	/** Adds one collapsible group (label over body) to the control column under the FIFO index. */
	private void addGroup(final int index, String label, final JPanel body, int filler, boolean visible) {
		// Clicking the label closes an open group; a closed group is opened only while an image is
		// available.
		JPanel labelPanel = getExpandLabelPanel(label, true);
		labelPanel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				if (body.isVisible()) {
					m_PanelFiFo.close(index);
				} else if (m_ImageController.imageAvailable()) {
					m_PanelFiFo.open(index);
				}
			}
		});
		// The body is registered with the FiFo first and then given its initial visibility; only
		// the superimpose group starts visible.
		m_PanelFiFo.addElement(index, body, labelPanel, filler, false);
		body.setVisible(visible);
		m_ControlPanel.add(labelPanel);
		m_ControlPanel.add(body);
		m_ControlPanel.add(Box.createVerticalStrut(2));
	}

	private void createControlPanel() {
		m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ControlPanel.setBackground(LAFConstants.grey7);
		Border inner = new RoundedBorder(10, 1.5f, LAFConstants.TOOLBAR_BORDER_DARK);
		m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 3, 0, 2), inner));
		// The control column is registered with the module under this screen's key before any
		// group is added to it.
		m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);
		RomexisToolBar.registerMainToolBar(m_ControlPanel, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SUPERIMPOSE, "3D Superimpose");

		m_AdjustPanel = UITools.wrapInStrutPanel(createAdjustPanel());
		addGroup(FIFO_ADJUST, ResImg3D.L_ADJUST, m_AdjustPanel, 10, false);

		JPanel tools = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		tools.setOpaque(false);
		tools.add(RomexisToolBar.createToolBarPanel(ResImg3D.L_SUPERIMPOSE, createSuperimposeButtons(), -6,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SUPERIMPOSE, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_S2, true, false));
		m_EToolsPanel = UITools.wrapInStrutPanel(tools);
		addGroup(FIFO_SUPERIMPOSE, ResImg3D.L_SUPERIMPOSE, m_EToolsPanel, 10, true);

		m_AnnotationsPanel = UITools.wrapInStrutPanel(createAnnotationToolPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SUPERIMPOSE,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_S3));
		addGroup(FIFO_ANNOTATIONS, ResImg.L_ANNOTATION, m_AnnotationsPanel, 18, false);

		if (m_RendererPanel != null) {
			m_RendPanel = createRendCntlPanel(false);
			m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
			m_RendPanel.add(m_RendSettingsSelectionPanel, 0);
			m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);
			addGroup(FIFO_RENDERING, ResImg3D.L_3D_RENDERING, m_RendPanel, 18, false);
		}
		addObjectBrowserGroup(FIFO_OBJECT_BROWSER);

		// Each slider listener combines its own new value with the controller's current value of
		// the other setting, rebuilds the lookup table, and then lets the views know through
		// lookupTableChanged.
		m_WindowSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				m_ImageController.updateLookupTable(updateWindowLabel(), m_ImageController.getLevelValue());
				m_ImageController.lookupTableChanged();
			}
		};
		m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);
		m_LevelSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				m_ImageController.updateLookupTable(m_ImageController.getWindowValue(), updateLevelLabel());
				m_ImageController.lookupTableChanged();
			}
		};
		m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);
		m_SharpenSliderChangeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				m_ImageController.setSharpen(updateSharpenLabel());
				m_ImageController.lookupTableChanged();
			}
		};
		m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
		// The sliders show the controller's window and level divided by 16 with integer division:
		// for example, a default window of 4000 sets the slider to 250, and so does 4010.
		setWindow(m_ImageController.getDefaultWindow() / 16);
		setLevel(m_ImageController.getDefaultLevel() / 16);
		setSharpen(m_ImageController.getDefaultSharpen());
	}

	@Override
	protected JPanel createAdjustPanel() {
		JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustPanel.setOpaque(false);
		adjustPanel.add(createThicknessComboPanel());
		adjustPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		JPanel sliders = createAdjustPanelSliders();
		sliders.setOpaque(false);
		adjustPanel.add(sliders);
		adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));
		adjustPanel.add(createAdjustButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SUPERIMPOSE, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_S1));
		return adjustPanel;
	}

	private JToggleButton createToggle(Action action, String icon, String tip, String trackName) {
		// Drops the last four characters (the ".png" extension) to find the selected icon:
		// "i_rotate_mand.png" gives "i_rotate_mand_s.png".
		String base = icon.substring(0, icon.length() - 4);
		return (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon(icon), ResImg3D.loadIcon(base + "_s.png"), null, tip, true,
				trackName);
	}

	/**
	 * The superimpose tools: importing the second volume, removing it from the superimposition,
	 * moving and turning it against the first volume, and showing or hiding each view.
	 */
	private LinkedList<AbstractButton> createSuperimposeButtons() {
		LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>();
		// The import runs on its own thread because importVolume blocks while the volume loads and
		// uses invokeAndWait, which throws when it is called on the event thread.
		m_ImportButton = ButtonFactory.createButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				new Thread("ImportCompareVolume") {
					public void run() {
						importVolume();
					}
				}.start();
			}
		}, ResImg3D.loadIcon("i_open.png"), ResImg3D.loadIcon("i_open_s.png"), null, ResImg3D.TIP_3D_IMPORT, false, "ResImg3D.TIP_3D_IMPORT");
		m_RemoveButton = ButtonFactory.createButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				removeSecondVolume();
			}
		}, ResImg3D.loadIcon("i_volume_delete.png"), ResImg3D.loadIcon("i_volume_delete_s.png"), null, ResImg3D.L_REMOVE, false,
				"ResImg3D.L_REMOVE");
		m_MoveVolumeButton = createToggle(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Selecting the move toggle releases the other exclusive buttons; the controller's
				// move mode follows the toggle both on and off.
				boolean on = m_MoveVolumeButton.isSelected();
				if (on) {
					unselectOtherExclusiveButtons(m_MoveVolumeButton);
				}
				m_Controller.setMoveMode(getUIKey(), on);
			}
		}, "i_rotate_mand.png", ResImg3D.TIP_MOVE_ROTATE_VOLUME, "ResImg3D.TIP_MOVE_ROTATE_VOLUME");
		m_ExclusiveButtons.add(m_MoveVolumeButton);
		m_ShowSagittalButton = createViewToggle(Constant3D.CX, "i_compare_sagittal.png", ResImg3D.L_COMPARE_SAGITTAL_VIEW);
		m_ShowCoronalButton = createViewToggle(Constant3D.CY, "i_compare_coronal.png", ResImg3D.L_COMPARE_CORONAL_VIEW);
		m_ShowAxialButton = createViewToggle(Constant3D.CZ, "i_compare_axial.png", ResImg3D.L_COMPARE_AXIAL_VIEW);
		buttons.add(m_ImportButton);
		buttons.add(m_RemoveButton);
		buttons.add(m_MoveVolumeButton);
		buttons.add(m_ShowSagittalButton);
		buttons.add(m_ShowCoronalButton);
		buttons.add(m_ShowAxialButton);
		m_PopupButtonList.add(ResImg3D.L_SUPERIMPOSE);
		m_PopupButtonList.addAll(buttons);
		return buttons;
	}

	/** A toggle that shows or hides the view of key (the others share its space). */
	private JToggleButton createViewToggle(final String key, String icon, String tip) {
		// The one-element array lets the action read its own button, which does not exist yet when
		// the action is created.
		final JToggleButton[] holder = new JToggleButton[1];
		holder[0] = createToggle(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Hiding or showing a view and then resetting both splits to their preferred sizes
				// gives the freed space to the views that remain.
				panelOf(key).setVisible(holder[0].isSelected());
				m_UpperPanel.resetToPreferredSizes();
				m_LowerPanel.resetToPreferredSizes();
				updateRenderingPlaneVisibility();
			}
		}, icon, tip, tip);
		holder[0].setSelected(true);
		return holder[0];
	}

	@Override
	protected void updateRenderingPlaneVisibility() {
		if (m_RendererPanel == null) {
			return;
		}
		// The planes are drawn when there is no XYZ plane button or when it is selected, and each
		// plane is drawn only while its own slice view is visible.
		boolean show = m_ButtonXYZPlane == null || m_ButtonXYZPlane.isSelected();
		m_RendererPanel.onShowComparePlanes(show && m_PanelX.isVisible(), show && m_PanelY.isVisible(), show && m_PanelZ.isVisible());
		m_RendererPanel.update();
	}

	// ------------------------------------------------------------------ layout

	@Override
	protected void maximizeR() {
		// Does nothing when there is no image, no renderer, or the renderer is already maximized;
		// the maximized flag guards the saved divider locations from being overwritten.
		if (!m_ImageController.imageAvailable() || m_IsMaximized || m_RendererPanel == null) {
			return;
		}
		m_IsMaximized = true;
		m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
		m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
		// Collapsing the vertical split hides the upper views, and collapsing the lower split
		// hides the axial view, so the renderer in the lower right fills the screen.
		m_CenterPanel.setDividerLocation(0);
		m_LowerPanel.setDividerLocation(0);
		m_RendererPanel.setIsMaximized(true);
	}

	@Override
	protected void restorePanels() {
		m_IsMaximized = false;
		if (m_RendererPanel != null) {
			m_RendererPanel.setIsMaximized(false);
		}
		// The saved divider locations are reused only when both are positive; otherwise the
		// default divider locations apply.
		if (m_PrevCenterLocation > 0 && m_PrevLowerLocation > 0) {
			m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
			m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
		} else {
			setDividerLocations();
		}
	}

	@Override
	public void setSizes() {
		// Halves the module's maximum size: 1600 x 1000 puts the horizontal divider at 500 and
		// both vertical ones at 800, and caps the FiFo at a height of 1000.
		Dimension dim = m_Img3DModule.getMaxSize();
		if (dim == null) {
			return;
		}
		m_CenterPanel.setDividerLocation(dim.height / 2);
		m_UpperPanel.setDividerLocation(dim.width / 2);
		m_LowerPanel.setDividerLocation(dim.width / 2);
		m_PanelFiFo.setMaxSize(dim.height);
	}

	@Override
	public void openDefaultPanels() {
		m_PanelFiFo.open(FIFO_ADJUST);
		m_PanelFiFo.open(FIFO_SUPERIMPOSE);
		m_PanelFiFo.open(FIFO_OBJECT_BROWSER);
	}

	// ------------------------------------------------------------------ events

	public void moduleChangePerformed(ModuleChangeEvent event) {
		// Only module events with id 3 are handled; all others are ignored.
		if (event.getID() != 3) {
			return;
		}
		String key = getUIKey();
		m_Controller.setDefaultEditState(key);
		m_CurrentModel2D = null;
		// The screen is entered when the new module key is this screen's key; it is left when the
		// previous key was this one, or whenever it is still selected after any other switch.
		boolean entering = key.equals(event.getModuleKey());
		boolean leaving = !entering && key.equals(event.getPreviousModuleKey());
		if (entering) {
			if (m_RendererPanel != null && m_RendereringEnabled) {
				// The shared renderer can have only one Swing parent, so it is added here on entry
				// and removed again on leave.
				m_PanelR.add(m_RendererPanel);
				m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
				m_RendXRayOverlayButton.setSelected(m_RendererPanel.getShowXRayOverlay());
			}
			m_Selected = true;
			m_Controller.setGenerationState(key, m_ImageController.imageAvailable());
			m_Controller.moduleVisible(key);
			// The sizes are set on the first visit only, so divider positions the user chose later
			// are kept.
			if (m_FirstVisit) {
				setSizes();
				m_FirstVisit = false;
			}
			if (m_RendererPanel != null && m_RendereringEnabled) {
				updateRendButtonStates();
				updateRendSliderValues();
				updateRenderingPlaneVisibility();
			}
		} else if (leaving || m_Selected) {
			m_Selected = false;
			m_Controller.setGenerationState(key, false);
			if (m_RendererPanel != null && m_RendereringEnabled) {
				m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
				m_PanelR.remove(m_RendererPanel);
			}
		}
	}

	public void imageChangePerformed(ImageChangeEvent event) {
		int id = event.getID();
		// Image event ids as handled here: 1 refreshes the lists, 2 means a volume was opened
		// (cube 0 is the first volume, any other cube the second), 3 means one was closed, 4
		// stores this screen's view, 5 resets cursors, 6 means the levels changed, and 7 means the
		// thickness changed.
		if (id == 1) {
			m_CurrentModel2D = null;
			updateViews();
		} else if (id == 2) {
			if (event.getCubeId() == 0) {
				setImageVisible();
			} else {
				secondVolumeOpened();
			}
		} else if (id == 3) {
			// Clearing the id makes the next open of the first volume run the full setup in
			// setImageVisible.
			m_CurrentImageId = 0;
			closeAllPanels();
			m_Controller.clearData(getUIKey(), event.getCubeId());
		} else if (id == 4) {
			// The stored view gets the name ":" + UI key and type 3, which is exactly what
			// setStoredValues looks up when the image is opened again.
			CView3d view = m_Orientations[0].getView(this);
			view.setViewName(":" + getUIKey());
			view.setViewType(3);
			// The current attributes, without the renderer's, come first; any attributes already
			// on the view are appended after them.
			LinkedList<ViewAttrib> attributes = getViewAttributes(view.getViewID(), false);
			if (view.getViewAttributes() != null) {
				attributes.addAll(view.getViewAttributes());
			}
			view.setViewAttributes(attributes);
			m_ImageController.addVoxelCubeView(0, view, 3);
		} else if (id == 5) {
			setCursor(null);
			for (ScrollPanel p : panels()) {
				p.setCursor(null);
			}
		} else if (id == 6) {
			setWindow(m_ImageController.getWindowValue() / 16);
			setLevel(m_ImageController.getLevelValue() / 16);
			setSharpen(m_ImageController.getSharpen());
			m_Controller.lookupTableChanged(getUIKey());
		} else if (id == 7) {
			// The combo index is the thickness minus one: a thickness of 3 selects index 2. It is
			// applied only when it differs from the current index and lies below the combo's last
			// index.
			int index = m_ImageController.getThickness() - 1;
			if (index != m_ComboResample.getSelectedIndex() && index < m_ComboResample.getItemCount() - 1) {
				// The resampling action is detached while the index is set, so the combo does not
				// send the change back as a new resampling request.
				m_ComboResample.removeActionListener(m_ResamplingAction);
				m_ComboResample.setSelectedIndex(index);
				m_ComboResample.addActionListener(m_ResamplingAction);
				m_Controller.setThicknessInVoxels(getUIKey(), index + 1);
			}
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		super.actionModeChangePerformed(event);
		int id = event.getID();
		// The move mode ended, or the default edit state was set: the move button is released.
		if ((id == 98 && !event.getState()) || id == 32 || id == 100) {
			m_MoveVolumeButton.setSelected(false);
		} else if (id == 54) {
			// Action mode id 54 makes the rendering plane visibility be worked out again.
			updateRenderingPlaneVisibility();
		}
	}

	public void sliceChangePerformed(SliceChangeEvent event) {
		// Slices or the placement of the second volume changed: the renderer follows.
		if (m_Selected && m_RendererPanel != null && m_ImageController.imageAvailable(1)) {
			m_RendererPanel.update();
		}
	}

	// ------------------------------------------------------------------ image and views

	private ScrollPanel[] panels() {
		return new ScrollPanel[] { m_PanelX, m_PanelY, m_PanelZ };
	}

	@Override
	protected void setImageVisible() {
		if (!m_ImageController.imageAvailable()) {
			return;
		}
		// Generation stays off while the screen is set up and is restored at the end only if the
		// screen is selected.
		m_Controller.setGenerationState(getUIKey(), false);
		if (m_RendererPanel != null) {
			m_RendererPanel.updateImageParameters();
		}
		int id = m_ImageController.getCImage().getImageID();
		// The full setup runs only for a new image id; opening the same image again refreshes only
		// the renderer parameters and the generation state.
		if (m_CurrentImageId != id) {
			m_CurrentImageId = id;
			double pixelSize = m_ImageController.getPixelSizeMM();
			// A pixel size of zero or less leaves resampling alone; otherwise the changed flag
			// tells setResamplingValues whether the pixel size differs from the previous one.
			if (pixelSize > 0.0) {
				boolean changed = pixelSize != m_PixelSize;
				m_PixelSize = pixelSize;
				setResamplingValues(m_ImageController.getThickness() - 1, changed);
			}
			for (ScrollPanel p : panels()) {
				p.resetImageCaches();
			}
			m_Controller.resetData(getUIKey());
			setStoredValues();
			updateViews();
			openDefaultPanels();
		}
		m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
	}

	/** Applies the view stored for this screen on image event 4, or the defaults. */
	private void setStoredValues() {
		// The first type 3 view named ":" + UI key is applied; if there is none, resetView sets
		// the defaults.
		LinkedList<CView3d> views = m_ImageController.getViews(true);
		if (views != null) {
			for (CView3d view : views) {
				if (view.getViewType() == 3 && (":" + getUIKey()).equals(view.getViewName())) {
					setView(0, view, false, true);
					return;
				}
			}
		}
		resetView();
	}

	public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer) {
		LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
		for (String key : KEYS) {
			// Thickness (attribute 4) and distance (attribute 5) are stored for each view key
			// after rounding through m_DecimalFormat; sharpen (22) is stored only when it is
			// nonzero. setView reads back the same ids.
			attributes.add(createViewAttrib(viewId, 4, key, Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness(key)))));
			attributes.add(createViewAttrib(viewId, 5, key, Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance(key)))));
		}
		if (m_ImageController.getSharpen() != 0) {
			attributes.add(createViewAttrib(viewId, 22, getUIKey(), m_ImageController.getSharpen()));
		}
		if (includeRenderer && m_RendererPanel != null) {
			getRendViewAttributes(viewId, attributes);
		}
		attributes.addAll(getViewSubAttributes(viewId, KEYS));
		return attributes;
	}

	public void setView(int cubeId, CView3d cview, boolean adjustGenerationState, boolean setsliders) {
		View3d view = cview.getView3d();
		// Generation is switched off here and is restored only when adjustGenerationState is set;
		// setStoredValues passes false and relies on setImageVisible to restore it.
		m_Controller.setGenerationState(getUIKey(), false);
		// Levels are taken from the view only when it is not of type 4 and setsliders is set, and
		// only when neither window nor level is negative.
		if (view.getViewType() != 4 && setsliders) {
			double gamma = view.getViewGamma();
			if (gamma > 0.0) {
				m_ImageController.setGammaValue(gamma);
			}
			int level = view.getViewLevel();
			int window = view.getViewWindow();
			ViewAttrib sharpen = cview.getViewAttribute(22, getUIKey());
			if (level >= 0 && window >= 0) {
				// The table runs from level minus half the window to level plus half the window:
				// level 1000 with window 2000 gives 0 to 2000.
				m_ImageController.updateLookupTable(level - window / 2, level + window / 2, gamma);
				// A view without a sharpen attribute resets sharpening to 0.
				m_ImageController.setSharpen(sharpen != null ? sharpen.getIntValue() : 0);
				m_ImageController.lookupTableChanged();
				setWindow(m_ImageController.getWindowValue() / 16);
				setLevel(m_ImageController.getLevelValue() / 16);
				setSharpen(m_ImageController.getSharpen());
			}
		}
		for (String key : KEYS) {
			ViewAttrib a = cview.getViewAttribute(4, key);
			if (a != null) {
				m_Controller.adjustThickness(a.getDoubleValue(), false, key);
			}
			a = cview.getViewAttribute(5, key);
			if (a != null) {
				m_Controller.adjustDistance(a.getDoubleValue(), false, key);
			}
		}
		for (int attrId : SliceViewOptions.SLICEVIEWOPTS) {
			for (ViewAttrib att : cview.getViewAttributeList(attrId)) {
				// Sub-view attributes store their position offset by 1000: an attribute at
				// position 1003 goes to sub-view 3.
				m_Controller.setStoredSubViewValue(att.getViewPosition() - 1000, attrId, att.getDoubleValue(), att.getModuleKey());
			}
		}
		if (m_RendererPanel != null && m_RendereringEnabled) {
			setRendViewAttributes(cview);
		}
		if (adjustGenerationState) {
			m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
		}
	}

	/**
	 * Rebuilds the annotation browser (annotations of the compare views matched to their type 4
	 * views "number:key:...") and the list of user views (type 1, "name:key") of this screen.
	 */
	public void updateViews() {
		CImage image = m_ImageController.imageAvailable() ? m_ImageController.getCImage() : null;
		if (image == null) {
			return;
		}
		LinkedList<CAnnotation> cAnnotations = image.getActiveCAnnotations();
		Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();
		Vector<CView3d> userViews = new Vector<CView3d>();
		for (CView3d view : image.getActive3DViews()) {
			// A name such as "12:CX:..." splits into the annotation number "12", the view key "CX"
			// and the rest; the key must pass keyOfSuperimpose.
			String[] sp = view.getViewName().split(":");
			if (view.getViewType() == 4 && sp.length > 2 && cAnnotations != null && Constant3D.keyOfSuperimpose(sp[1])) {
				CAnnotation match = null;
				for (CAnnotation anno : cAnnotations) {
					// An annotation is matched first by a nonzero view id, and otherwise by the
					// number in the view name, skipping annotations with status 3.
					if (view.getViewID() != 0 && anno.getAnnotation().getViewID() == view.getViewID()) {
						match = anno;
						break;
					}
				}
				if (match == null) {
					try {
						int number = Integer.parseInt(sp[0]);
						for (CAnnotation anno : cAnnotations) {
							if (anno.getAnnotationNumber() == number && anno.getStatus() != 3) {
								match = anno;
								break;
							}
						}
					} catch (NumberFormatException e) {
						RxLogWriter.LOG.debug("SuperimposeUI:updateViews:bad annotation view name " + view.getViewName());
					}
				}
				// Each annotation is listed under one view only: an annotation already matched to
				// another view is skipped.
				if (match != null && !annotations.containsValue(match)) {
					annotations.put(view, match);
				}
			} else if (view.getViewType() == 1 && sp.length > 1 && Constant3D.keyOfSuperimpose(sp[1])) {
				userViews.add(view);
			}
		}
		m_Controller.setAnnotations(getUIKey(), annotations);
		m_AnnotationObjBGrp.updateAnnotations(annotations);
		m_ViewObjBGrp.updateViews(userViews);
	}

	/** Default levels, resampling, thickness, distance and grid for every view. */
	public void resetView() {
		m_Controller.setGenerationState(getUIKey(), false);
		m_ImageController.setDefaultLevels();
		// Resampling index 2 is selected only when the combo has at least three items.
		if (m_ComboResample != null && m_ComboResample.getItemCount() > 2) {
			m_ComboResample.setSelectedIndex(2);
		}
		m_Controller.setDefaultView(getUIKey());
		for (String key : KEYS) {
			setDefaultThicknessValues(key);
			setDefaultDistanceValues(key);
			setDefaultGridSize(key);
		}
		m_Controller.showOverlay(getUIKey(), true);
		if (m_RendererPanel != null && m_RendereringEnabled) {
			m_ImageController.setDefaultRendValues(0);
			updateRendSliderValues();
			updateRendValues();
		}
		m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
	}

	// ------------------------------------------------------------------ second volume

	/**
	 * Lets the user pick another 3D image of the patient, loads it as the second volume and opens
	 * the landmark dialog that aligns it with the first. Runs on a worker thread (the loading may
	 * take long); the dialogs are shown on the event thread.
	 */
	public void importVolume() {
		// Returns at once while an import is running or when no first volume is open.
		if (m_Importing || !m_ImageController.imageAvailable()) {
			return;
		}
		m_Importing = true;
		try {
			final ImageInfo chosen = chooseVolume();
			if (chosen == null) {
				return;
			}
			// The wait cursor is shown only while the volume is fetched; the finally clause
			// restores the cursor even when the fetch throws.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			CImage cimage;
			try {
				cimage = m_Img3DModule.m_ImagingProxy.getCImage(chosen, true, false);
			} finally {
				setCursor(null);
			}
			if (cimage == null) {
				showMessage(ResImg3D.MSG_IMAGE_OPEN_FAILED);
				return;
			}
			// Generation stays off while the second volume is set and opened; the outer finally
			// clause restores it.
			m_Controller.setGenerationState(getUIKey(), false);
			m_ImageController.setCImage(cimage, 1);
			m_ImageController.openImage(1);
			// Blocks the worker until the dialog's setVisible call returns, so m_Importing stays
			// set while the dialog is used, and the finally clause runs only after the dialog has
			// finished.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					ImportCompareVolumeDialog dlg = new ImportCompareVolumeDialog(m_DialogOwner, SuperimposeUI.this, m_Img3DModule, m_ImageController,
							m_Controller);
					dlg.setVisible(true);
				}
			});
		} catch (Exception e) {
			RxLogWriter.LOG.error("SuperimposeUI:importVolume:failed to import the volume", e);
			showMessage(ResImg3D.MSG_IMAGE_OPEN_FAILED);
		} finally {
			m_Importing = false;
			m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
		}
	}

	/** @return the 3D image (other than the one shown) the user picked, or null */
	private ImageInfo chooseVolume() throws Exception {
		ImageInfo query = new ImageInfo();
		query.setPatientID(m_Img3DModule.getPatient().getPersonID());
		// Asks the server for this patient's images of type 5.
		query.setImageType(5);
		LinkedList<ImageInfo> infos = m_Img3DModule.m_ImagingProxy.getImageInfos(query);
		final Vector<ImageInfo> candidates = new Vector<ImageInfo>();
		final Vector<String> names = new Vector<String>();
		int current = m_ImageController.getCImage().getImageID();
		if (infos != null) {
			for (ImageInfo ii : infos) {
				// The image already shown and images with status 3 are not offered.
				if (ii.getImageID() != current && ii.getStatus() != 3) {
					candidates.add(ii);
					// Each label is the formatted date followed by "  (" + image id + ")"; the
					// chosen label is mapped back to its image by its position in names.
					names.add(RxTimeTools.formatDate(ii.getImageDate()) + "  (" + ii.getImageID() + ")");
				}
			}
		}
		if (candidates.isEmpty()) {
			showMessage(ResImg3D.MSG_IMAGE_NOT_AVAILABLE);
			return null;
		}
		final Object[] answer = new Object[1];
		// The choice dialog is shown on the event thread; the one-element array carries the answer
		// back to the worker.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				answer[0] = JOptionPane.showInputDialog(m_DialogOwner, ResImg3D.TIP_SELECT_VOLUME, ResImg3D.L_SUPERIMPOSE,
						JOptionPane.QUESTION_MESSAGE, null, names.toArray(), names.firstElement());
			}
		});
		// A cancelled dialog returns null, indexOf gives -1, and so no image is chosen.
		int index = names.indexOf(answer[0]);
		return index >= 0 ? candidates.get(index) : null;
	}

	private void showMessage(final String message) {
		// Posted with invokeLater, so the message can be shown from the worker thread without
		// blocking it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(m_DialogOwner, message, ResImg3D.L_SUPERIMPOSE, JOptionPane.WARNING_MESSAGE);
			}
		});
	}

	/** The second volume was loaded: its views are drawn anew. */
	private void secondVolumeOpened() {
		// The blended images change with the second volume, so every view drops its cached images
		// before it is regenerated.
		for (ScrollPanel p : panels()) {
			p.resetImageCaches();
		}
		// The remove button follows whether cube 1 is now available.
		m_RemoveButton.setEnabled(m_ImageController.imageAvailable(1));
		m_Controller.regenerate(getUIKey());
		if (m_RendererPanel != null && m_Selected) {
			m_RendererPanel.update();
		}
	}

	/**
	 * Places the second volume by the alignment found from the landmarks: volumeToFirst maps
	 * points of the second volume to the first. Its views are turned and centred so that they show
	 * the same anatomy as the views of the first volume.
	 */
	public void applyAlignment(Matrix4d volumeToFirst) {
		CrossCubeOrientation[] orientations = m_ImageController.getCompareOrientations();
		if (orientations == null || orientations.length < 2 || orientations[1] == null) {
			return;
		}
		// The inverse maps points of the first volume into the second; the cross position of the
		// first volume's views is mapped through it to get the centre of the second volume's
		// views.
		Matrix4d firstToVolume = new Matrix4d(volumeToFirst);
		firstToVolume.invert();
		Point3d center = orientations[0].getCrossPositionInData();
		firstToVolume.transform(center);
		// The second volume's orientation is taken from the inverted matrix and its views are then
		// moved to the mapped centre, so both volumes show the same anatomy.
		orientations[1].setOrientation(firstToVolume, false, Constant3D.CX);
		orientations[1].setTranslation(new Vector3d(center), true);
		m_Controller.regenerate(getUIKey());
		if (m_RendererPanel != null) {
			m_RendererPanel.updateJava3D();
		}
	}

	/** Removes the second volume from the superimposition (after a confirmation). */
	private void removeSecondVolume() {
		if (!m_ImageController.imageAvailable(1)) {
			return;
		}
		// A confirmation is asked first; any answer other than Yes leaves the second volume in
		// place.
		int opt = JOptionPane.showConfirmDialog(this, ResImg3D.L_REMOVE + "?", ResImg3D.L_SUPERIMPOSE, JOptionPane.YES_NO_OPTION);
		if (opt != JOptionPane.YES_OPTION) {
			return;
		}
		m_Controller.setGenerationState(getUIKey(), false);
		// The image is taken out of the superimpose group by its id before clearImage, while
		// getCImage(1) still returns it.
		m_ImageController.removeImageFromCurrentSuperimposeGroup(m_ImageController.getCImage(1).getImageID());
		m_ImageController.clearImage(1);
		// Resetting the compare orientations drops the alignment applied to the removed volume.
		m_ImageController.resetCompareOrientations();
		m_RemoveButton.setEnabled(false);
		m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
		m_Controller.regenerate(getUIKey());
	}

	// ------------------------------------------------------------------ AbstractUI

	public String getUIKey() {
		return Constant3D.COMPARE_UIKEY;
	}

	private ScrollPanel panelOf(Object obj) {
		// Accepts either a view key, compared with equals, or a CubeOrientation direction,
		// compared by identity; anything else gives null.
		if (Constant3D.CX.equals(obj) || CubeOrientation.DIR_X == obj) {
			return m_PanelX;
		} else if (Constant3D.CY.equals(obj) || CubeOrientation.DIR_Y == obj) {
			return m_PanelY;
		} else if (Constant3D.CZ.equals(obj) || CubeOrientation.DIR_Z == obj) {
			return m_PanelZ;
		}
		return null;
	}

	/** @param obj the key of a compare view (CX, CY, CZ) or a CubeOrientation direction */
	public SlicePanel getPanel(Object obj) {
		ScrollPanel p = panelOf(obj);
		// Returns null for an unknown key or direction instead of throwing.
		return p != null ? (SlicePanel) p.getPanel() : null;
	}

	public int getSlice(Object obj) {
		ScrollPanel p = panelOf(obj);
		// Returns 0 for an unknown key or direction.
		return p != null ? p.getSlice() : 0;
	}

	public int getHelpCode() {
		return 306;
	}

	public void hideSubmodule() {
		// Hiding the screen stops regeneration; showing it restores generation only while the
		// screen is selected and an image is available.
		m_Controller.setGenerationState(getUIKey(), false);
	}

	public void showSubmodule() {
		m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
	}

	public Model2D getCurrentModel2D() {
		return m_CurrentModel2D;
	}

	public void deleteCurrentModel2D() {
		// Only a current model whose viewType() is true is deleted, through the view that the
		// controller keeps under its annotation number.
		if (m_CurrentModel2D != null && m_CurrentModel2D.viewType()) {
			deleteView(m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber()));
		}
	}

	public CImage getCurrentImage() {
		return m_ImageController.getCImage();
	}

	protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
		ScrollPanel p = panelOf(moduleKey);
		return p != null ? p.getVisiblePanelPositions() : new ArrayList<Integer>();
	}

	protected void setPrintablePanels() {
		m_ViewSaveDlg.setActionController(m_Controller);
		for (ScrollPanel p : panels()) {
			if (p.isShowing()) {
				// Only views that are showing are printed; the axial view is passed false where
				// the other two views pass true.
				m_ViewSaveDlg.addPanelGroup(p.getVisiblePanels(), p.getRowCnt(), p != m_PanelZ, false, false, false);
			}
		}
		if (m_RendererPanel != null && m_RendererPanel.isShowing()) {
			// The renderer, when showing, is added last as a group of its own.
			m_ViewSaveDlg.addPanelGroup(new torrotor.ui.IPrintablePanel[] { m_RendererPanel }, 1, false, false, true, true);
		}
		m_ViewSaveDlg.setupDialog();
	}

	public void setDefaultEditState() {
		m_Controller.setDefaultEditState(getUIKey());
		m_MoveVolumeButton.setSelected(false);
	}

	protected int getRenderingToolbarSubID() {
		return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_RENDERER;
	}

	protected List<AbstractButton> getAdditionalRendButtons() {
		// This screen adds no extra buttons to the rendering toolbar.
		return Collections.<AbstractButton> emptyList();
	}
}
