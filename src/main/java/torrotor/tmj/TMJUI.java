/*
 * The TMJ (temporomandibular joint) screen of the 3D module: the axial view (TA) with the PA lines
 * drawn over the condyles, for each side the PA sections laid along its line (PAR, PAL) and the
 * cross sections across it (CR, CL), and the shared renderer. Its control column holds the adjust,
 * TMJ, annotation, rendering and object browser groups. The TMJ buttons drive the PA line drawing,
 * the left/right lock and the visibility of the lines and sections through the ActionController.
 */
package torrotor.tmj;

import java.awt.Color;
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
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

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
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;

import cyrerex.LAFConstants;
import cyrerex.borders.RoundedBorder;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.melmetra.View3d;
import sellemex.melmetra.ViewAttrib;

/**
 * Builds a slice screen of five scroll panels, one per entry of KEYS, plus an optional shared
 * renderer, laid out in nested split panes beside a control column of collapsible groups that
 * m_PanelFiFo opens and closes. The constructor calls createGUI, which creates the panels and
 * registers them and this object with the ActionController under getUIKey(), then builds the
 * control column and its slider listeners. Module change events attach the renderer when this
 * screen is entered and detach it when the screen is left, while image change events reset caches,
 * load a stored view or save the current one. Toggle buttons push drawing, lock and visibility
 * state to the controller, and action mode events push that state back into the buttons.
 * getViewAttributes and setView write and read the same attribute ids (4, 5, 51, 22) for each key,
 * so a saved view brings back thickness, distance, lock and sharpen.
 */
public class TMJUI extends AbstractUI implements ModuleChangeListener, SliceChangeListener {

	private static final long serialVersionUID = 1L;

	/** The slice views of this screen, axial first. */
	private static final String[] KEYS = { Constant3D.TA, Constant3D.PAR, Constant3D.CR, Constant3D.PAL, Constant3D.CL };

	/**
	 * Indices of the control groups in m_PanelFiFo. addGroup registers each group under its index,
	 * and openDefaultPanels opens groups 0, 1 and 4 by these same indices.
	 */
	private static final int FIFO_ADJUST = 0;
	private static final int FIFO_TMJ = 1;
	private static final int FIFO_ANNOTATIONS = 2;
	private static final int FIFO_RENDERING = 3;
	private static final int FIFO_OBJECT_BROWSER = 4;

	/**
	 * There is one scroll panel per entry of KEYS, and both panels() and panelOf list all five, so
	 * a view added to KEYS also needs an entry in both.
	 */
	private ScrollPanel m_PanelTA;
	private ScrollPanel m_PanelPAR;
	private ScrollPanel m_PanelCR;
	private ScrollPanel m_PanelPAL;
	private ScrollPanel m_PanelCL;
	/** Holder of the shared renderer while this screen is shown. */
	private JPanel m_PanelR;
	/**
	 * m_RightPanel holds PAR over CR and m_LeftPanel holds PAL over CL. setSizes puts both of
	 * their dividers at a quarter of the module height.
	 */
	private JSplitPane m_RightPanel;
	private JSplitPane m_LeftPanel;

	/**
	 * These toggles are built in createTMJButtons. actionModeChangePerformed and setView also set
	 * the draw and lock buttons, so their state can change without a click.
	 */
	private JToggleButton m_DrawRightPAButton;
	private JToggleButton m_DrawLeftPAButton;
	private JToggleButton m_LockButton;
	private JToggleButton m_ShowPAButton;
	private JToggleButton m_ShowAllPAButton;
	private JToggleButton m_ShowSectionsButton;

	/**
	 * Id of the image the views were last set up for. Image event 3 resets it to 0, so the next
	 * setImageVisible treats whatever image comes next as new.
	 */
	private int m_CurrentImageId = 0;

	public TMJUI(Frame owner, boolean enableRenderer, RendererPanelRT rendererPanel, Img3DModule module, ImageController imageController, ActionController actionController) {
		super(owner, imageController.getPanoramicOrientations(), enableRenderer, rendererPanel, module, imageController, actionController);
		// The FIFO must exist before createGUI, because addGroup registers every control group in
		// it.
		m_PanelFiFo = new PanelFiFo(true);
		createGUI();
		updateLocalSettingsState();
		// Generation stays off until moduleChangePerformed reports that this screen has been
		// entered.
		m_Selected = false;
	}

	public void addAnnotationListener(AnnotationChangeListener listener) {
		// The listener is registered under getUIKey(), the same key under which this screen
		// registers all its other listeners.
		m_Controller.addAnnotationChangeListener(getUIKey(), listener);
	}

	private ScrollPanel createScrollPanel(String key) {
		// Each panel starts with emptied caches and listens for slice changes under this screen's
		// key. setImageVisible empties the caches again when a new image id arrives.
		ScrollPanel panel = new ScrollPanel(this, m_ImageController, m_Controller, key);
		panel.setBackground(Color.BLACK);
		panel.resetImageCaches();
		m_Controller.addSliceChangeListener(getUIKey(), panel);
		return panel;
	}

	private JSplitPane createSplit(int orientation, java.awt.Component a, java.awt.Component b) {
		// Settings shared by every split pane. A resize weight of 0.5 gives each side half of any
		// extra space, and the one-touch arrows let either side be collapsed.
		JSplitPane split = new JSplitPane(orientation, a, b);
		split.setOneTouchExpandable(true);
		split.setResizeWeight(0.5);
		split.setDividerSize(m_DividerSize);
		split.setBorder(null);
		split.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		return split;
	}

	/**
	 * Lays out the axial view beside the renderer on top, and the right and left condyle (PA
	 * section over cross section) below; then builds the control column.
	 */
	private void createGUI() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		// The screen itself listens for mode and slice changes, in addition to the five panels
		// registered below.
		m_Controller.addModeChangeListener(getUIKey(), this);
		m_Controller.addSliceChangeListener(getUIKey(), this);

		m_PanelTA = createScrollPanel(Constant3D.TA);
		m_PanelPAR = createScrollPanel(Constant3D.PAR);
		m_PanelCR = createScrollPanel(Constant3D.CR);
		m_PanelPAL = createScrollPanel(Constant3D.PAL);
		m_PanelCL = createScrollPanel(Constant3D.CL);

		if (m_RendereringEnabled) {
			try {
				// The renderer is registered as a listener only if the Canvas3D class loads. Any
				// Throwable is logged, and construction goes on without these registrations.
				Class.forName("javax.media.j3d.Canvas3D");
				m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
				m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
				m_ImageController.addImageChangeListener(m_RendererPanel);
			} catch (Throwable t) {
				RxLogWriter.LOG.catching(t);
			}
		}
		// These action instances are handed to the renderer on entry, and the same instances are
		// passed to removeMaximizeButton when the screen is left.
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
		if (m_RendererPanel != null) {
			m_PanelR = createRendPanel(false);
			m_UpperPanel = createSplit(JSplitPane.HORIZONTAL_SPLIT, m_PanelTA, m_PanelR);
		} else {
			// Without a renderer, an empty panel fills the top right cell so the split layout
			// keeps the same shape.
			m_UpperPanel = createSplit(JSplitPane.HORIZONTAL_SPLIT, m_PanelTA, new JPanel());
		}
		m_RightPanel = createSplit(JSplitPane.VERTICAL_SPLIT, m_PanelPAR, m_PanelCR);
		m_LeftPanel = createSplit(JSplitPane.VERTICAL_SPLIT, m_PanelPAL, m_PanelCL);
		// The patient's right side is shown on the left of the screen, as in the axial view.
		m_LowerPanel = createSplit(JSplitPane.HORIZONTAL_SPLIT, m_RightPanel, m_LeftPanel);
		// The finished tree is the center split: upper (TA beside the renderer) over lower (the
		// right pair beside the left pair).
		m_CenterPanel = createSplit(JSplitPane.VERTICAL_SPLIT, m_UpperPanel, m_LowerPanel);
		add(m_CenterPanel);
		// The control column is built last; its slider listeners call into m_ImageController,
		// which is already available through the constructor.
		createControlPanel();
	}

	/** Adds one collapsible group (label over body) to the control column under the FIFO index. */
	private void addGroup(final int index, String label, final JPanel body, int filler, boolean visible) {
		// Pressing the label closes an open group, but opens a closed one only while an image is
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
		m_PanelFiFo.addElement(index, body, labelPanel, filler, false);
		// The visible flag sets only the initial state of the body; after that, opening and
		// closing go through m_PanelFiFo by index.
		body.setVisible(visible);
		m_ControlPanel.add(labelPanel);
		m_ControlPanel.add(body);
		m_ControlPanel.add(Box.createVerticalStrut(2));
	}

	private void createControlPanel() {
		// The order of the addGroup calls below sets the order of the groups in the column. The
		// rendering group exists only with a renderer, so FIFO_RENDERING is otherwise never
		// registered.
		m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ControlPanel.setBackground(LAFConstants.grey7);
		Border inner = new RoundedBorder(10, 1.5f, LAFConstants.TOOLBAR_BORDER_DARK);
		m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 3, 0, 2), inner));
		// The module receives this column under the screen key, and it is also registered as the
		// main toolbar for the TMJ toolbar id.
		m_Img3DModule.setControlPanel(getUIKey(), m_ControlPanel);
		RomexisToolBar.registerMainToolBar(m_ControlPanel, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_TMJ, "3D TMJ");

		m_AdjustPanel = UITools.wrapInStrutPanel(createAdjustPanel());
		addGroup(FIFO_ADJUST, ResImg3D.L_ADJUST, m_AdjustPanel, 10, false);

		m_EToolsPanel = UITools.wrapInStrutPanel(createTMJPanel(createTMJButtons(), RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_TMJ,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_TMJ_S2));
		addGroup(FIFO_TMJ, ResImg3D.L_TMJ, m_EToolsPanel, 10, true);

		m_AnnotationsPanel = UITools.wrapInStrutPanel(createAnnotationToolPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_TMJ,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_TMJ_S3));
		addGroup(FIFO_ANNOTATIONS, ResImg.L_ANNOTATION, m_AnnotationsPanel, 18, false);

		if (m_RendererPanel != null) {
			m_RendPanel = createRendCntlPanel(false);
			m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
			// The settings selection combo goes in at index 0, so it sits above the other
			// rendering controls before the whole panel is wrapped.
			m_RendPanel.add(m_RendSettingsSelectionPanel, 0);
			m_RendPanel = UITools.wrapInStrutPanel(m_RendPanel);
			addGroup(FIFO_RENDERING, ResImg3D.L_3D_RENDERING, m_RendPanel, 18, false);
		}
		addObjectBrowserGroup(FIFO_OBJECT_BROWSER);

		// The window and level sliders each replace one side of the lookup table and read the
		// other side back from the image controller. Each then reports the table change so the
		// views redraw.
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
		// The sliders show a sixteenth of the controller values. For example, a default window of
		// 4096 sets the window slider to 256, and image event 6 and setView divide the same way.
		setWindow(m_ImageController.getDefaultWindow() / 16);
		setLevel(m_ImageController.getDefaultLevel() / 16);
		setSharpen(m_ImageController.getDefaultSharpen());
	}

	@Override
	protected JPanel createAdjustPanel() {
		// The panel stacks, from top to bottom: the thickness combo, a 10 pixel gap, the window,
		// level and sharpen sliders, a 14 pixel gap, then the adjust buttons.
		JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustPanel.setOpaque(false);
		adjustPanel.add(createThicknessComboPanel());
		adjustPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		JPanel sliders = createAdjustPanelSliders();
		sliders.setOpaque(false);
		adjustPanel.add(sliders);
		adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));
		adjustPanel.add(createAdjustButtonPanel(RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_TMJ, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_TMJ_S1));
		return adjustPanel;
	}

	private JToggleButton createToggle(Action action, String icon, String tip, String trackName) {
		// The selected icon name is the normal name minus its last four characters plus "_s.png".
		// For example, "i_tmj_lock.png" gives "i_tmj_lock_s.png", so every icon passed in must end
		// in a four-character extension.
		String base = icon.substring(0, icon.length() - 4);
		return (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon(icon), ResImg3D.loadIcon(base + "_s.png"), null, tip, true,
				trackName);
	}

	/**
	 * The TMJ tools: drawing the right or the left PA line (exclusive with the other tools), the
	 * lock that makes the other side follow mirrored, and the visibility of the PA lines of the
	 * current slices, of all PA lines and of the section positions.
	 */
	private LinkedList<AbstractButton> createTMJButtons() {
		LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>();
		m_DrawRightPAButton = createToggle(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Selecting one draw button clears the other and any other exclusive tool.
				// Clearing only passes false on, and the second argument tells the controller
				// which side: true for right.
				boolean on = m_DrawRightPAButton.isSelected();
				if (on) {
					m_DrawLeftPAButton.setSelected(false);
					unselectOtherExclusiveButtons(m_DrawRightPAButton);
				}
				m_Controller.setPADrawingMode(on, true);
			}
		}, "i_tmj_pa_right.png", ResImg3D.L_TMJ + " R", "ResImg3D.L_TMJ_PA_RIGHT");
		m_DrawLeftPAButton = createToggle(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				boolean on = m_DrawLeftPAButton.isSelected();
				if (on) {
					m_DrawRightPAButton.setSelected(false);
					unselectOtherExclusiveButtons(m_DrawLeftPAButton);
				}
				// False here marks the left side, in the same call the right button makes with
				// true.
				m_Controller.setPADrawingMode(on, false);
			}
		}, "i_tmj_pa_left.png", ResImg3D.L_TMJ + " L", "ResImg3D.L_TMJ_PA_LEFT");
		// Both draw buttons join m_ExclusiveButtons, so they take part in the same mutual
		// exclusion that unselectOtherExclusiveButtons applies.
		m_ExclusiveButtons.add(m_DrawRightPAButton);
		m_ExclusiveButtons.add(m_DrawLeftPAButton);
		m_LockButton = createToggle(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The second argument is true only while this screen is selected and an image is
				// available.
				m_Controller.setTMJLockMode(m_LockButton.isSelected(), m_Selected && m_ImageController.imageAvailable());
			}
		}, "i_tmj_lock.png", ResImg.TIP_LOCK_SILHOUETTE, "ResImg3D.L_TMJ_LOCK");
		m_ShowPAButton = createToggle(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Controller.showPA(m_ShowPAButton.isSelected());
			}
		}, "i_show_orient_lines.png", ResImg3D.TIP_SHOW_LINES, "ResImg3D.TIP_SHOW_LINES");
		// Of the six toggles, only this one is set selected at creation.
		m_ShowPAButton.setSelected(true);
		m_ShowAllPAButton = createToggle(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Controller.showAllPA(m_ShowAllPAButton.isSelected());
			}
		}, "i_planes.png", ResImg3D.L_SHOW_ALL_PLANES, "ResImg3D.L_SHOW_ALL_PLANES");
		m_ShowSectionsButton = createToggle(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Controller.showAllSections(getUIKey(), m_ShowSectionsButton.isSelected());
			}
		}, "i_plane_xyz.png", ResImg3D.L_CROSS_SECTION, "ResImg3D.L_CROSS_SECTION");
		buttons.add(m_DrawRightPAButton);
		buttons.add(m_DrawLeftPAButton);
		buttons.add(m_LockButton);
		buttons.add(m_ShowPAButton);
		buttons.add(m_ShowAllPAButton);
		buttons.add(m_ShowSectionsButton);
		// The popup list gets the group label followed by the six buttons, in the order they were
		// added.
		m_PopupButtonList.add(ResImg3D.L_TMJ);
		m_PopupButtonList.addAll(buttons);
		return buttons;
	}

	@Override
	protected void updateRenderingPlaneVisibility() {
		if (m_RendererPanel == null) {
			return;
		}
		// Every plane follows the XYZ plane button, or is shown if that button does not exist. The
		// PA flag also needs the PA lines toggle, and the null checks let this run while the
		// buttons are not yet built.
		boolean show = m_ButtonXYZPlane == null || m_ButtonXYZPlane.isSelected();
		m_RendererPanel.onShowTMJPlanes(show, show && m_ShowPAButton != null && m_ShowPAButton.isSelected(), show);
		// update() is called after onShowTMJPlanes so the renderer redraws with the new
		// visibility.
		m_RendererPanel.update();
	}

	// ------------------------------------------------------------------ layout

	@Override
	protected void maximizeR() {
		// The guard keeps a second call from overwriting the saved divider positions with the
		// maximized ones.
		if (!m_ImageController.imageAvailable() || m_IsMaximized || m_RendererPanel == null) {
			return;
		}
		m_IsMaximized = true;
		m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
		m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
		// Moving the center divider to its maximum and the upper divider to 0 leaves the renderer
		// cell filling the screen.
		m_CenterPanel.setDividerLocation(m_CenterPanel.getMaximumDividerLocation());
		m_UpperPanel.setDividerLocation(0);
		m_RendererPanel.setIsMaximized(true);
	}

	@Override
	protected void restorePanels() {
		m_IsMaximized = false;
		if (m_RendererPanel != null) {
			m_RendererPanel.setIsMaximized(false);
		}
		// Saved positions are used only when both are positive. Otherwise, for example when
		// restore comes before any maximize, setDividerLocations lays out the defaults.
		if (m_PrevCenterLocation > 0 && m_PrevUpperLocation > 0) {
			m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
			m_UpperPanel.setDividerLocation(m_PrevUpperLocation);
		} else {
			setDividerLocations();
		}
	}

	@Override
	public void setSizes() {
		Dimension dim = m_Img3DModule.getMaxSize();
		// Without a maximum size from the module, nothing is changed. For 1000 by 800, the center
		// divider goes to 400, the upper and lower dividers to 500, and the right and left
		// dividers to 200.
		if (dim == null) {
			return;
		}
		m_CenterPanel.setDividerLocation(dim.height / 2);
		m_UpperPanel.setDividerLocation(dim.width / 2);
		m_LowerPanel.setDividerLocation(dim.width / 2);
		m_RightPanel.setDividerLocation(dim.height / 4);
		m_LeftPanel.setDividerLocation(dim.height / 4);
		m_PanelFiFo.setMaxSize(dim.height);
	}

	@Override
	public void openDefaultPanels() {
		// The annotation and rendering groups are not opened here.
		m_PanelFiFo.open(FIFO_ADJUST);
		m_PanelFiFo.open(FIFO_TMJ);
		m_PanelFiFo.open(FIFO_OBJECT_BROWSER);
	}

	// ------------------------------------------------------------------ events

	public void moduleChangePerformed(ModuleChangeEvent event) {
		// Only events with id 3 are handled; all others return at once.
		if (event.getID() != 3) {
			return;
		}
		String key = getUIKey();
		m_Controller.setDefaultEditState(key);
		m_CurrentModel2D = null;
		// The screen is entered when the new module key is this screen's key. It is left when the
		// previous key was this screen's key and the new one is not.
		boolean entering = key.equals(event.getModuleKey());
		boolean leaving = !entering && key.equals(event.getPreviousModuleKey());
		if (entering) {
			if (m_RendererPanel != null && m_RendereringEnabled) {
				// The renderer instance is passed in from outside, so it is moved into m_PanelR on
				// entry and removed again on exit.
				m_PanelR.add(m_RendererPanel);
				m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
				m_RendXRayOverlayButton.setSelected(m_RendererPanel.getShowXRayOverlay());
			}
			m_Selected = true;
			m_Controller.setGenerationState(key, m_ImageController.imageAvailable());
			m_Controller.moduleVisible(key);
			// setSizes runs only on the first entry, so later visits keep the divider positions
			// the user set.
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
		if (id == 1) {
			m_CurrentModel2D = null;
			updateViews();
		} else if (id == 2) {
			setImageVisible();
		} else if (id == 3) {
			// Resetting the id makes the next setImageVisible treat any image as new and rebuild
			// the views.
			m_CurrentImageId = 0;
			closeAllPanels();
			m_Controller.clearData(getUIKey(), event.getCubeId());
		} else if (id == 4) {
			// The first orientation's view is named ":" plus the screen key and given type 3, the
			// pair that setStoredValues looks for. Fresh attributes come first, followed by any
			// the view already had.
			CView3d view = m_Orientations[0].getView(this);
			view.setViewName(":" + getUIKey());
			view.setViewType(3);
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
			// Controller values are divided by 16 for the sliders, as at start-up.
			setWindow(m_ImageController.getWindowValue() / 16);
			setLevel(m_ImageController.getLevelValue() / 16);
			setSharpen(m_ImageController.getSharpen());
			m_Controller.lookupTableChanged(getUIKey());
		} else if (id == 7) {
			// Thickness counts from 1 and the combo index from 0, so thickness 3 selects index 2.
			// The last combo item is never chosen this way.
			int index = m_ImageController.getThickness() - 1;
			if (index != m_ComboResample.getSelectedIndex() && index < m_ComboResample.getItemCount() - 1) {
				// The listener is detached around setSelectedIndex so the change does not run
				// m_ResamplingAction. The thickness is then given to the controller directly.
				m_ComboResample.removeActionListener(m_ResamplingAction);
				m_ComboResample.setSelectedIndex(index);
				m_ComboResample.addActionListener(m_ResamplingAction);
				m_Controller.setThicknessInVoxels(getUIKey(), index + 1);
			}
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		// The base class handles the event first. The branches below only bring this screen's
		// buttons and renderer planes into line with it.
		super.actionModeChangePerformed(event);
		int id = event.getID();
		// The end of a PA line drawing (or a drawing started elsewhere) keeps the buttons in step.
		if (id == 50) {
			m_DrawRightPAButton.setSelected(event.getState());
		} else if (id == 49) {
			m_DrawLeftPAButton.setSelected(event.getState());
		} else if (id == 51) {
			m_LockButton.setSelected(event.getState());
		} else if (id == 55 || id == 56 || id == 15 || id == 10) {
			updateRenderingPlaneVisibility();
		}
	}

	public void sliceChangePerformed(SliceChangeEvent event) {
		// PA lines changed (33) or their editing ended (31): the renderer shows the new sections.
		if ((event.getID() == 33 || event.getID() == 31) && m_Selected && m_RendererPanel != null) {
			m_RendererPanel.update();
		}
	}

	// ------------------------------------------------------------------ image and views

	private ScrollPanel[] panels() {
		// Returns a new array on each call, in the same order as KEYS.
		return new ScrollPanel[] { m_PanelTA, m_PanelPAR, m_PanelCR, m_PanelPAL, m_PanelCL };
	}

	@Override
	protected void setImageVisible() {
		// Generation is switched off during the update. At the end it is switched back on only if
		// the screen is selected and an image is available.
		if (!m_ImageController.imageAvailable()) {
			return;
		}
		m_Controller.setGenerationState(getUIKey(), false);
		if (m_RendererPanel != null) {
			m_RendererPanel.updateImageParameters();
		}
		int id = m_ImageController.getCImage().getImageID();
		// The full reset runs only when the image id differs from the last one handled. Repeated
		// events for the same image only refresh the renderer parameters.
		if (m_CurrentImageId != id) {
			m_CurrentImageId = id;
			double pixelSize = m_ImageController.getPixelSizeMM();
			// Resampling values are recomputed only for a positive pixel size. The flag tells
			// setResamplingValues whether the size differs from the stored one.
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
		// The first view of type 3 whose name is ":" plus the screen key wins. With no such view,
		// or no view list, resetView applies the defaults.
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
			// Thickness (id 4) and distance (id 5) are rounded through m_DecimalFormat and parsed
			// back as Double for each of the five keys.
			attributes.add(createViewAttrib(viewId, 4, key, Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness(key)))));
			attributes.add(createViewAttrib(viewId, 5, key, Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance(key)))));
		}
		// Lock is stored as 1 or 0. Sharpen is stored only when it is non-zero, and setView reads
		// a missing sharpen back as 0.
		attributes.add(createViewAttrib(viewId, 51, getUIKey(), m_LockButton.isSelected() ? 1 : 0));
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
		m_Controller.setGenerationState(getUIKey(), false);
		// Views of type 4 never change gamma, level, window or sharpen, and neither does a call
		// with setsliders false.
		if (view.getViewType() != 4 && setsliders) {
			double gamma = view.getViewGamma();
			if (gamma > 0.0) {
				m_ImageController.setGammaValue(gamma);
			}
			int level = view.getViewLevel();
			int window = view.getViewWindow();
			ViewAttrib sharpen = cview.getViewAttribute(22, getUIKey());
			if (level >= 0 && window >= 0) {
				// The stored level and window become the table bounds level - window/2 and level +
				// window/2. For example, level 1000 and window 400 give 800 to 1200, and a
				// negative level or window skips this step.
				m_ImageController.updateLookupTable(level - window / 2, level + window / 2, gamma);
				m_ImageController.setSharpen(sharpen != null ? sharpen.getIntValue() : 0);
				m_ImageController.lookupTableChanged();
				setWindow(m_ImageController.getWindowValue() / 16);
				setLevel(m_ImageController.getLevelValue() / 16);
				setSharpen(m_ImageController.getSharpen());
			}
		}
		for (String key : KEYS) {
			ViewAttrib a = cview.getViewAttribute(4, key);
			// A missing attribute leaves that key's current thickness or distance unchanged.
			if (a != null) {
				m_Controller.adjustThickness(a.getDoubleValue(), false, key);
			}
			a = cview.getViewAttribute(5, key);
			if (a != null) {
				m_Controller.adjustDistance(a.getDoubleValue(), false, key);
			}
		}
		ViewAttrib lock = cview.getViewAttribute(51, getUIKey());
		if (lock != null) {
			m_LockButton.setSelected(lock.getIntValue() == 1);
			// The controller lock follows the restored button state, with false as the second
			// argument, as in resetView.
			m_Controller.setTMJLockMode(m_LockButton.isSelected(), false);
		}
		for (int attrId : SliceViewOptions.SLICEVIEWOPTS) {
			for (ViewAttrib att : cview.getViewAttributeList(attrId)) {
				// The stored position is passed on with 1000 subtracted, so position 1003 becomes
				// 3.
				m_Controller.setStoredSubViewValue(att.getViewPosition() - 1000, attrId, att.getDoubleValue(), att.getModuleKey());
			}
		}
		if (m_RendererPanel != null && m_RendereringEnabled) {
			setRendViewAttributes(cview);
		}
		// When this is false, generation stays off. setStoredValues passes false, and
		// setImageVisible turns generation back on afterwards.
		if (adjustGenerationState) {
			m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
		}
	}

	/**
	 * Rebuilds the annotation browser (annotations of the TMJ views matched to their type 4
	 * views "number:key:...") and the list of user views (type 1, "name:key") of this screen.
	 */
	public void updateViews() {
		CImage image = m_ImageController.imageAvailable() ? m_ImageController.getCImage() : null;
		// Without an image, nothing is rebuilt and the browser keeps its previous content.
		if (image == null) {
			return;
		}
		LinkedList<CAnnotation> cAnnotations = image.getActiveCAnnotations();
		Hashtable<CView3d, CAnnotation> annotations = new Hashtable<CView3d, CAnnotation>();
		Vector<CView3d> userViews = new Vector<CView3d>();
		for (CView3d view : image.getActive3DViews()) {
			String[] sp = view.getViewName().split(":");
			// A type 4 view qualifies only with at least three name parts and a TMJ key in the
			// second part.
			if (view.getViewType() == 4 && sp.length > 2 && cAnnotations != null && Constant3D.keyOfTMJ(sp[1])) {
				CAnnotation match = null;
				for (CAnnotation anno : cAnnotations) {
					// A match is first sought by view id, and id 0 never matches. Otherwise it is
					// sought by the number in the first name part, among annotations whose status
					// is not 3, and a non-numeric part is logged and the view gets no match.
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
						RxLogWriter.LOG.debug("TMJUI:updateViews:bad annotation view name " + view.getViewName());
					}
				}
				// Each annotation maps to at most one view: the first in getActive3DViews order
				// that claims it.
				if (match != null && !annotations.containsValue(match)) {
					annotations.put(view, match);
				}
			} else if (view.getViewType() == 1 && sp.length > 1 && Constant3D.keyOfTMJ(sp[1])) {
				userViews.add(view);
			}
		}
		m_Controller.setAnnotations(getUIKey(), annotations);
		m_AnnotationObjBGrp.updateAnnotations(annotations);
		m_ViewObjBGrp.updateViews(userViews);
	}

	/** Default levels, resampling, thickness, distance and grid for every view; lock off. */
	public void resetView() {
		m_Controller.setGenerationState(getUIKey(), false);
		m_ImageController.setDefaultLevels();
		// Resampling index 2 is chosen only when the combo has more than two items; otherwise the
		// selection is left as it is.
		if (m_ComboResample != null && m_ComboResample.getItemCount() > 2) {
			m_ComboResample.setSelectedIndex(2);
		}
		m_Controller.setDefaultView(getUIKey());
		for (String key : KEYS) {
			setDefaultThicknessValues(key);
			setDefaultDistanceValues(key);
			setDefaultGridSize(key);
		}
		// The button and the controller are both cleared, so the lock state stays consistent
		// without running the button's action.
		m_LockButton.setSelected(false);
		m_Controller.setTMJLockMode(false, false);
		m_Controller.showOverlay(getUIKey(), true);
		if (m_RendererPanel != null && m_RendereringEnabled) {
			m_ImageController.setDefaultRendValues(0);
			updateRendSliderValues();
			updateRendValues();
		}
		m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
	}

	// ------------------------------------------------------------------ AbstractUI

	public String getUIKey() {
		return Constant3D.TMJ_UIKEY;
	}

	private ScrollPanel panelOf(Object obj) {
		// Keys are matched with equals against the five view keys. Anything else, including null,
		// gives null, which getPanel, getSlice and getVisiblePanelPositions turn into null, 0 and
		// an empty list.
		if (Constant3D.TA.equals(obj)) {
			return m_PanelTA;
		} else if (Constant3D.PAR.equals(obj)) {
			return m_PanelPAR;
		} else if (Constant3D.CR.equals(obj)) {
			return m_PanelCR;
		} else if (Constant3D.PAL.equals(obj)) {
			return m_PanelPAL;
		} else if (Constant3D.CL.equals(obj)) {
			return m_PanelCL;
		}
		return null;
	}

	/** @param obj the key of a TMJ view (TA, PAR, CR, PAL, CL) */
	public SlicePanel getPanel(Object obj) {
		ScrollPanel p = panelOf(obj);
		return p != null ? (SlicePanel) p.getPanel() : null;
	}

	public int getSlice(Object obj) {
		ScrollPanel p = panelOf(obj);
		return p != null ? p.getSlice() : 0;
	}

	public int getHelpCode() {
		return 305;
	}

	public void hideSubmodule() {
		// Generation stops while the submodule is hidden. showSubmodule restores it under the same
		// condition used everywhere else.
		m_Controller.setGenerationState(getUIKey(), false);
	}

	public void showSubmodule() {
		m_Controller.setGenerationState(getUIKey(), m_Selected && m_ImageController.imageAvailable());
	}

	public Model2D getCurrentModel2D() {
		return m_CurrentModel2D;
	}

	public void deleteCurrentModel2D() {
		// Only a model whose viewType() is true is deleted, through the controller's view for its
		// annotation number.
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
		// Only panels currently on screen are offered, and the third argument is true only for the
		// TA panel. The renderer, if showing, is added as its own one-row group.
		for (ScrollPanel p : panels()) {
			if (p.isShowing()) {
				m_ViewSaveDlg.addPanelGroup(p.getVisiblePanels(), p.getRowCnt(), p == m_PanelTA, false, false, false);
			}
		}
		if (m_RendererPanel != null && m_RendererPanel.isShowing()) {
			m_ViewSaveDlg.addPanelGroup(new torrotor.ui.IPrintablePanel[] { m_RendererPanel }, 1, false, false, true, true);
		}
		m_ViewSaveDlg.setupDialog();
	}

	public void setDefaultEditState() {
		m_Controller.setDefaultEditState(getUIKey());
		// setSelected clears the draw buttons without firing their actions, so the controller is
		// reset only through setDefaultEditState.
		m_DrawRightPAButton.setSelected(false);
		m_DrawLeftPAButton.setSelected(false);
	}

	protected int getRenderingToolbarSubID() {
		return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_TMJ_RENDERER;
	}

	protected List<AbstractButton> getAdditionalRendButtons() {
		// The renderer toolbar gets no extra buttons from this screen.
		return Collections.<AbstractButton> emptyList();
	}
}
