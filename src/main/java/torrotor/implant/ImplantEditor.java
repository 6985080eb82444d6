/*
 * Builds the implant toolbar for one 3D view and keeps it in step with the action controller,
 * which owns the adding and drawing modes and the implant models. The constructor registers this
 * editor with the controller and sets up the undo history before it builds the buttons, because
 * the button setup wires the undo and redo buttons to that history. Mode buttons take each other's
 * selection away through deselectButtons. Model changes arriving from the controller are stored as
 * undo states, and an image change clears them. conclude() leaves the adding and drawing modes and
 * clears the buttons once after the editor was handed out through getPanel or getButtonList.
 */
package torrotor.implant;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxCommand;
import belsatec.imodule.RxSwingCommand;
import belsatec.implant.AbutmentData;
import belsatec.implant.AbutmentDialog;
import belsatec.implant.ImplantLibraryDlg;
import belsatec.implant.ImplantPropertiesDlg;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.ScrollPanel;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.GuideReportDialog;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import sellemex.tools.IVoxelSource;

/**
 * Implant editor
 */
public class ImplantEditor implements ActionModeChangeListener {

	/** the image controller, needed for licensing check*/
	ImageController m_ImageController;
	/** the action controller */
	ActionController m_Controller;

	ScrollPanel m_ScrollPanel;

	/**
	 * Buttons that createButton registered as mode buttons; deselectButtons and conclude clear
	 * only these, so buttons made by ButtonFactory are never in it.
	 */
	private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<AbstractButton>();
	/**
	 * Toolbar buttons in insertion order; the index array in createPanel picks buttons from this
	 * list, so adding or skipping a button shifts every later entry.
	 */
	private LinkedList<AbstractButton> m_ButtonList;

	private ImplantLibraryDlg   m_ImplantLibDlg;
	private ImplantPropertiesDlg m_ImplantPropDlg;
	private HUDlg				m_HUDlg;
	private AbutmentDialog		m_AbutmentDlg;
	private Img3DModule			m_Img3DModule;
	private AbstractUI			m_UI;

	/** the owner of the dialogs */
	Frame m_DialogOwner;

	private final JPanel	m_ButtonPanel    = PanelFactory.createEmptyPanel(1);

	/** flag, whether implant-adding mode is on */
	private boolean m_AddingMode=false;
	/** flag, whether drawing mode is on */
	private boolean m_DrawingMode=false;

	/** buttons */
	private JToggleButton m_AddingButton,
	                      m_DrawButton,
	                      m_PropDlgButton,
	                      m_LibDlgButton;
	public JToggleButton m_ImplantEditorCentricViewButton;
	private JToggleButton m_ListDlgButton,
	                      m_HUDlgButton,
	                      m_CrownDlgButton,
						  m_AbutmentEditButton;
	protected JToggleButton m_GuideModeButton;
	protected JToggleButton m_ImplantReportButton;

	StateHistoryManager m_UndoManager;

	private JButton m_UndoButton,
	                m_RedoButton;


	/** set to true after the implant editor has been activated. Will be set
	 * to false after the first time the conclude() method has been executed */
	private boolean m_Activated=false;

	/** the identifier of the view */
	private String m_UIKey;

	/**
	 * Read once in the constructor; in a viewer the fit model and crown buttons are left out and
	 * the abutment and report buttons appear only in the development environment.
	 */
	private boolean m_IsViewer = false;

	private boolean m_ImplantCentricEnabled = false;

	/**
	 * Set from outside through setClickFromGuideWizard and consumed by the next click on the
	 * report button, which resets it.
	 */
	private boolean m_clickFromGuideWizard = false;

	/**
	 * Constructor
	 */
	public ImplantEditor(AbstractUI ui, Frame DialogOwner, Img3DModule module, ImageController Controller, ActionController ptr, String UIKey, boolean AddToolBottons, ScrollPanel ScrollPanel) {
		// The mode change listener is registered before the buttons exist, so an event arriving
		// during construction would find m_AddingButton still null.
		m_UI = ui;
		m_ImageController=Controller;
		m_Controller = ptr;
		m_UIKey = UIKey;
		m_Controller.addModeChangeListener(m_UIKey,this);
		m_DialogOwner = DialogOwner;
		m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

		m_ScrollPanel = ScrollPanel;
		m_Img3DModule = module;
		m_Controller.setImplantEditor(this);

		// Must run before createPanel, which adds a listener to m_UndoManager and reads canUndo
		// and canRedo from it.
		initializeUndo();

		createPanel(AddToolBottons);
	}


	/** creates the panel */
	private void createPanel(boolean AddToolButtons) {
		// isModeButton and toggleButton are reused for every createButton call below, so changing
		// one of them affects all later buttons.
		Action action = null;
		boolean isModeButton=true, toggleButton = true;
		m_ButtonList = new LinkedList<>();

		// fit model button
		action=new AbstractAction() {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				m_Img3DModule.onImportIOS(e);
			}
		};


		AbstractButton button = ButtonFactory.createTbButton(action,
				ResImg3D.loadIcon("i_imp_planscan.png"),
				null,
				ResImg3D.loadIcon("i_imp_planscan_s.png"),
				ResImg3D.TIP_FIT_MODEL,"ResImg3D.TIP_FIT_MODEL",false);
		// The fit model button comes from ButtonFactory, so it is never a mode button, and viewers
		// do not get it.
		if(!m_IsViewer) {
			m_ButtonList.add(button);
		}

		//add adding button to panel
		action=new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The license check comes first; when it fails, the button is deselected and the
				// controller mode is left unchanged.
				JToggleButton button = (JToggleButton)e.getSource();
				if(!acquire3DImplantLicense(button)) {
					return;
				}
				if (button.isSelected()) {
					// Adding and drawing exclude each other: drawing is turned off in the
					// controller and all other mode buttons are deselected before adding is turned
					// on.
					if (m_DrawingMode) {
						m_Controller.setImplantDrawing(m_UIKey, false);
						deselectButtons(button);
						m_DrawingMode = false;
					}
					// Marks the editor as used, so that conclude later switches the mode off
					// again.
					m_Activated=true;
					m_Controller.setImplantAdding(m_UIKey, true);
					m_AddingMode=true;
				}
				else {
					m_Controller.setImplantAdding(m_UIKey, false);
					m_AddingMode=false;
				}
			}};
		m_AddingButton = (JToggleButton)createButton(action,
				ResImg3D.loadIcon("i_add_implant.png"),
				ResImg3D.loadIcon("i_add_implant_s.png"),
				null,
				ResImg3D.L_ADD_IMLANT, "ResImg3D.L_ADD_IMLANT", isModeButton, toggleButton);
		m_ButtonList.add(m_AddingButton);
		UsageTrackingTools.register(m_AddingButton, "ResImg3D.L_ADD_IMLANT", "ImplantEditor");


		//add drawing button to panel
		action=new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Mirror of the adding action: turning drawing on first turns adding off and
				// deselects the other mode buttons.
				JToggleButton button = (JToggleButton)e.getSource();
				if(!acquire3DImplantLicense(button)) {
					return;
				}
				if (button.isSelected()) {
					if (m_AddingMode) {
						m_Controller.setImplantAdding(m_UIKey, false);
						deselectButtons(button);
						m_AddingMode = false;
					}
					m_Activated=true;
					m_Controller.setImplantDrawing(m_UIKey,true);
					m_DrawingMode=true;
				}
				else {
					m_Controller.setImplantDrawing(m_UIKey,false);
					m_DrawingMode=false;
				}
			}};
		m_DrawButton = (JToggleButton)createButton(action,
				ResImg3D.loadIcon("i_draw_implant.png"),
				ResImg3D.loadIcon("i_draw_implant_s.png"),
				null,
				ResImg3D.L_DRAW_IMPLANT, "ResImg3D.L_DRAW_IMPLANT", isModeButton, toggleButton);
		m_ButtonList.add(m_DrawButton);
		UsageTrackingTools.register(m_DrawButton, "ResImg3D.L_DRAW_IMPLANT", "ImplantEditor");

		//add implant properties button
		action=new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The license check uses the field rather than the event source, and
				// openPropertiesDlg checks the license a second time.
				if(!acquire3DImplantLicense(m_PropDlgButton)) {
					return;
				}
				openPropertiesDlg(false);
			}};
		// This button is created and tracked but not put into m_ButtonList.
		m_PropDlgButton = (JToggleButton)createButton(action,
				ResImg.loadIcon("i_implant_properties_dlg.png"),
				ResImg.loadIcon("i_implant_properties_dlg_s.png"),
				null,
				ResImg.L_PROPERTIES, "ResImg.L_PROPERTIES", isModeButton, toggleButton);
		UsageTrackingTools.register(m_PropDlgButton, "ResImg.L_PROPERTIES", "ImplantEditor");

		//add implant library button
		action=new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!acquire3DImplantLicense(m_LibDlgButton)) {
					return;
				}
				openLibraryDlg(false);
			}};
		m_LibDlgButton = (JToggleButton)createButton(action,
				ResImg.loadIcon("i_implant_library.png"),
				ResImg.loadIcon("i_implant_library_s.png"),
				null,
				ResImg.L_IMPLANT_LIBRARY, "ResImg.L_IMPLANT_LIBRARY", isModeButton, toggleButton);
		m_ButtonList.add(m_LibDlgButton);
		UsageTrackingTools.register(m_LibDlgButton, "ResImg.L_IMPLANT_LIBRARY", "ImplantEditor");

		//add implant centric view button
		action=new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Copies the toggle state into the scroll panel and selects the scroll panel's own
				// centric button to match, so both buttons show the same mode.
				if(m_ScrollPanel != null) {
					m_ScrollPanel.m_ImplantCentricMode = m_ImplantEditorCentricViewButton.isSelected();
					m_ScrollPanel.onCentricViewMode();
					m_ScrollPanel.m_ImplantCentricButton.setSelected(m_ScrollPanel.m_ImplantCentricMode);
				}
			}};
		m_ImplantEditorCentricViewButton  = (JToggleButton)createButton(action,
				ResImg3D.loadIcon("i_implant_centric.png"),
				ResImg3D.loadIcon("i_implant_centric_s.png"),
				null, ResImg3D.L_IMPLANT_CENTRIC_VIEW, "ResImg3D.L_IMPLANT_CENTRIC_VIEW", isModeButton, toggleButton);
			m_ImplantEditorCentricViewButton.setRolloverIcon(ResImg3D.loadIcon("i_implant_centric_s.png"));
			m_ImplantEditorCentricViewButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_ImplantEditorCentricViewButton.setEnabled(true);
			// The button is created and tracked in every case but goes into the toolbar list only
			// when feature 104 is licensed.
			m_ImplantCentricEnabled = m_ImageController.isModuleOrFeatureLicensed(104);
			if(m_ImplantCentricEnabled) {
			m_ButtonList.add(m_ImplantEditorCentricViewButton);
			}
			UsageTrackingTools.register(m_ImplantEditorCentricViewButton, "ResImg3D.L_IMPLANT_CENTRIC_VIEW", "ImplantEditor");
		// Feature 159 is only checked here; it is acquired when the guide button is selected.
		boolean bEnableImplantGuide = m_Img3DModule.m_App.isFeatureLicensed(159);
		if(!m_IsViewer && bEnableImplantGuide){
			//create guide design button
			action=new AbstractAction() {
				private static final long serialVersionUID = 1L;
				@Override
				public void actionPerformed(ActionEvent e){
					// check licence
					if(m_GuideModeButton.isSelected()) {
						if(!acquire3DImplantLicense(m_GuideModeButton)) {
							return;
						}
						// acquire a free licence for guide module
						boolean bUsersLeft= m_Img3DModule.m_App.acquireLicensedFeature(159);
						// With no free feature 159 licenses, the message is shown and the button
						// is reset, so archMode is never called.
						if(!bUsersLeft){
							JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_NO_AVAILABLE_IMPLANT_GUIDE_LICENSES, ResImg3D.L_GUIDE_DESIGN, JOptionPane.INFORMATION_MESSAGE);
							m_GuideModeButton.setSelected(false);
							return;
						}
					}

					// Guide mode on the current UI follows the button state; a false result means
					// the switch was refused.
					boolean res = m_Img3DModule.getCurrentUI().archMode(m_GuideModeButton.isSelected(), true);
					// Could be not allowed for some reason:
					if(!res){
						// release licence
						m_Img3DModule.m_App.releaseLicensedFeature(159);
					}
					// A refused switch-on is undone in the UI by deselecting the button again.
					if(!res && m_GuideModeButton.isSelected()){
						m_GuideModeButton.setSelected(false);
					}
				}};
				// From this point on, createButton no longer registers buttons as mode buttons.
				// When this block runs, the verification, crown and abutment buttons are therefore
				// not cleared by deselectButtons; when it is skipped, they are.
				isModeButton = false;
				button = ButtonFactory.createTbButton(action,
						ResImg3D.loadIcon("i_implant_guide.png"),
						null,
						ResImg3D.loadIcon("i_implant_guide_s.png"),
					ResImg3D.L_GUIDE_DESIGN, "ResImg3D.L_GUIDE_DESIGN", toggleButton);
				button.setSelected(false);
				m_GuideModeButton = (JToggleButton)button;
				m_ButtonList.add(m_GuideModeButton);
				UsageTrackingTools.register(m_GuideModeButton, "ResImg3D.L_GUIDE_DESIGN", "ImplantEditor");
		}

		//add verification button (licensed)
		action=new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!acquire3DImplantLicense(m_HUDlgButton)) {
					return;
				}
				// openHUDlg shows or hides the dialog to match this button, so the same action
				// serves both opening and closing.
				openHUDlg();
			}};
		m_HUDlgButton = (JToggleButton)createButton(action,
				ResImg3D.loadIcon("i_implant_analyze.png"),
				ResImg3D.loadIcon("i_implant_analyze_s.png"),
				null,
				ResImg3D.L_VERIFICATION, "ResImg3D.L_VERIFICATION", isModeButton, toggleButton);
		m_ButtonList.add(m_HUDlgButton);
		UsageTrackingTools.register(m_HUDlgButton, "ResImg3D.L_VERIFICATION", "ImplantEditor");

		if(!m_IsViewer) {
			//add crown library button
			action=new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(!acquire3DImplantLicense(m_CrownDlgButton)) {
						return;
					}
					// The crown and implant libraries share one dialog, so crown=true only selects
					// its tab.
					openLibraryDlg(true);
				}};
			m_CrownDlgButton = (JToggleButton)createButton(action,
					ResImg.loadIcon("i_crown_dlg.png"),
					ResImg.loadIcon("i_crown_dlg_s.png"),
					null,
					ResImg.L_CROWN_LIBRARY, "ResImg.L_CROWN_LIBRARY", isModeButton, toggleButton);
			m_ButtonList.add(m_CrownDlgButton);
			UsageTrackingTools.register(m_CrownDlgButton, "ResImg.L_CROWN_LIBRARY", "ImplantEditor");
		}

		//add abutment editor button
		boolean isDevEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
		// Viewers get the abutment and report buttons only when the development environment
		// property is set.
		if(!m_IsViewer || isDevEnv){
			action=new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if(!acquire3DImplantLicense(m_AbutmentEditButton)) {
						return;
					}
					// The dialog is fetched from the module on first use and kept for later
					// clicks.
					if(m_AbutmentDlg==null){
						m_AbutmentDlg = m_Img3DModule.getAbutmentDialog();
					}

					// The work is deferred to a later turn of the event queue; by then the
					// button's selected state has settled, and that state decides visibility
					// below.
					SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						if (m_AbutmentDlg.isImplantSelected()) {
								IVoxelSource voxSource = m_Controller.getAbutmentVoxelSource();
								IVoxelSource currentAbutmentData = (voxSource != null) ? voxSource : null;

								if(currentAbutmentData!=null){
									// Only an exact AbutmentData class is loaded into the dialog;
									// a subclass or any other voxel source leads to
									// resetAbutment(true), and no source at all leads to
									// resetAbutment(false).
									if(currentAbutmentData.getClass()==AbutmentData.class) {
										m_AbutmentDlg.setAbutmentData((AbutmentData)currentAbutmentData);
									}
									else {
										m_AbutmentDlg.resetAbutment(true);
									}
								}
								else {
									m_AbutmentDlg.resetAbutment(false);
								}
								m_AbutmentDlg.setSource(m_AbutmentEditButton);
								m_AbutmentDlg.setDlgVisible(m_AbutmentEditButton.isSelected());
						}
						else{
							// With no implant selected the dialog is not opened; the user gets a
							// message and the toggle is reset.
							JOptionPane.showMessageDialog(m_DialogOwner, ResImg.M_SELECT_IMPLANT_FOR_ABUTMENT_EDITOR, ResImg.L_ABUTMENT_EDITOR, JOptionPane.INFORMATION_MESSAGE);
							m_AbutmentEditButton.setSelected(false);
						}
						}
					});
				}
			};

				m_AbutmentEditButton = (JToggleButton)createButton(action,
						ResImg.loadIcon("i_abutment.png"),
						ResImg.loadIcon("i_abutment_s.png"),
						null,
						ResImg.L_ABUTMENT_EDITOR, "ResImg.L_ABUTMENT_EDITOR", isModeButton, toggleButton);
				m_ButtonList.add(m_AbutmentEditButton);
				UsageTrackingTools.register(m_AbutmentEditButton, "ResImg.L_ABUTMENT_EDITOR", "ImplantEditor");

			//add create instructions pdf button
			action=new AbstractAction(){
				private static final long serialVersionUID = 1L;
				@Override
				public void actionPerformed(ActionEvent e){
						// A normal click clears the offset report of every implant's sleeve; a
						// click triggered by the guide wizard keeps the reports the wizard set.
						if(!m_clickFromGuideWizard) {
							HashMap<Integer, ImplantModel> implants = m_ImageController.getImplants();
							for (ImplantModel im : implants.values()) {
								if (im.getSleeveModel() != null) {
									SleeveModel sm = im.getSleeveModel();
									if (sm.getSleeve() != null) {
										sm.getSleeve().setImplantOffsetReport(null);
									}
								}
							}
						}
						// The flag is reset before the permission and license checks, so it covers
						// exactly one click even when that click is aborted.
						m_clickFromGuideWizard = false;
						// A null result from authorizedForPrinting stops the report without
						// deselecting the button.
						if(m_Img3DModule.m_App.getPermissionService().authorizedForPrinting() == null){
							return;
						}

						if(!acquire3DImplantLicense(m_ImplantReportButton)) {
							return;
						}
						if(m_ImplantReportButton.isSelected()){
							// Opens the report only when at least one plain implant is visible;
							// otherwise the user is told and the toggle is reset.
							if(!implantsAreVisible()){
								JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.L_NO_IMPLANTS_VISIBLE , ResImg3D.L_IMPLANT_REPORT, JOptionPane.INFORMATION_MESSAGE);
								m_ImplantReportButton.setSelected(false);
							} else {
								GuideReportDialog reportDlg = new GuideReportDialog(m_UI, m_DialogOwner,m_Img3DModule.m_App.getBaseProxy(), m_ImageController, m_Img3DModule.m_App.getCurrentPatient());
								reportDlg.setVisible(true);
							}
						}
					}
					};
					button = ButtonFactory.createTbButton(action,
							ResImg3D.loadIcon("i_generate_pdf.png"),
							null,
							ResImg3D.loadIcon("i_generate_pdf_s.png"),
							ResImg3D.L_IMPLANT_REPORT, "ResImg3D.L_IMPLANT_REPORT", toggleButton);
					button.setSelected(false);
					m_ImplantReportButton = (JToggleButton)button;
					m_ButtonList.add(m_ImplantReportButton);
					UsageTrackingTools.register(m_ImplantReportButton, "ResImg3D.L_IMPLANT_REPORT", "ImplantEditor");
		}

		// create undo button

		isModeButton = false;
		toggleButton = false;

		// undo button
		action=new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				undo();
			}
		};
		m_UndoButton = (JButton)createButton(action,
				ResImg3D.loadIcon("i_pf_undo.png"),
				ResImg3D.loadIcon("i_pf_undo_s.png"),
				null,
				ResImg3D.TIP_UNDO, "ResImg3D.TIP_IMPLANT_UNDO", isModeButton, toggleButton);
		m_ButtonList.add(m_UndoButton);
		UsageTrackingTools.register(m_UndoButton, "ResImg3D.TIP_IMPLANT_UNDO", "ImplantEditor");

		action=new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e){
				redo();
			}
		};
		m_RedoButton = (JButton)createButton(action,
				ResImg3D.loadIcon("i_pf_redo.png"),
				ResImg3D.loadIcon("i_pf_redo_s.png"),
				null,
				ResImg3D.TIP_REDO, "ResImg3D.TIP_IMPLANT_REDO", isModeButton, toggleButton);
		m_ButtonList.add(m_RedoButton);
		UsageTrackingTools.register(m_RedoButton, "ResImg3D.TIP_IMPLANT_REDO", "ImplantEditor");

		// The undo manager notifies on every change to its history, so the enabled state of both
		// buttons follows canUndo and canRedo; the direct call sets that state for the initial,
		// empty history.
		m_UndoManager.addChangeListener(StateHistoryChangeEvent -> updateUndoButtons());
		updateUndoButtons();

		// undo action
		String actionKey = "undo";
		// Bindings use WHEN_IN_FOCUSED_WINDOW, so they fire whenever the window holding the panel
		// has focus, and they reuse the button actions so that keys and clicks take the same path.
		InputMap inputMap = m_ButtonPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undo");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK), "undo");
		m_ButtonPanel.getActionMap().put(actionKey, m_UndoButton.getAction());

		// redo action
		actionKey = "redo";
		inputMap = m_ButtonPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "redo");
		// Redo is bound to Y and to Shift+Z, each with both Ctrl and Meta, so both common shortcut
		// conventions work.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "redo");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.META_DOWN_MASK), "redo");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "redo");
		m_ButtonPanel.getActionMap().put(actionKey, m_RedoButton.getAction());

		// set up the panel and arrange the buttons
		//only when the implant editor is running standalone
		if(AddToolButtons) {
			int buttonsPerRow=6;



			// With every optional button present, m_ButtonList holds fit model, adding, drawing,
			// library, centric, guide, verification, crown, abutment, report, undo and redo at
			// positions 0 to 11, so this array orders them as fit, adding, drawing, library,
			// report, crown, centric, guide, verification, abutment, undo, redo.
			int[] button_ids ={0,1,2,3,9,7,4,5,6,8,10,11};

			JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_IMPLANTS, m_ButtonList, button_ids, -buttonsPerRow, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_IMPLANT, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_IMPLANT_S4, true, false);
			m_ButtonPanel.add(tbg0);

			m_ButtonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			m_ButtonPanel.setOpaque(false);
			m_ButtonPanel.setAlignmentX(0.5f);
		}
	}

	/**
	 * Returns true at the first visible model that is not an abutment, a segmented tooth or a
	 * generic crown; an empty map yields false.
	 */
	private boolean implantsAreVisible() {
		boolean areImplants = false;
		for (Integer key : m_ImageController.getImplants().keySet()) {
			ImplantModel im = m_ImageController.getImplants().get(key);
			if(im.isVisible() && !im.isAbutment() && !im.isSegmentedTooth() && !im.isGenericCrown()){
				areImplants = true;
				break;
			}
		}
		return areImplants;
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int id = event.getID();
		boolean on = event.on();
		if(id==3) {
			m_AddingMode=on;
			m_AddingButton.setSelected(on);
		}
		else if(id==4) {
			m_DrawingMode=on;
			m_DrawButton.setSelected(on);
		}
		else if(id==32 || id==27) {
			m_AddingMode=false;
			m_AddingButton.setSelected(false);
			m_DrawingMode=false;
			m_DrawButton.setSelected(false);
		}
		else if(id==22) {
			openPropertiesDlg(true);
		}
	}

	/**
	 * When outSideCall is true, the dialog is shown regardless of the button state. The license
	 * check passes null because there is no button to reset. When setValues fails, nothing is
	 * shown and the button is deselected.
	 */
	public void openPropertiesDlg(boolean outSideCall) {
		if(!acquire3DImplantLicense(null)) {
			return;
		}
		if(m_ImplantPropDlg==null){
			m_ImplantPropDlg = m_Img3DModule.getImplantPropertiesDialog();
		}
		if(m_ImplantPropDlg.setValues()) {
			m_ImplantPropDlg.setSource(m_PropDlgButton);
			m_ImplantPropDlg.setVisible(outSideCall||m_PropDlgButton.isSelected());
		}
		else {
			m_PropDlgButton.setSelected(false);
		}
	}

	/**
	 * Shows a wait cursor and afterwards puts back the cursor that was there before. If the shared
	 * dialog is already open, only the tab and the source button change, the other library button
	 * is deselected, and the dialog stays visible. Viewers have no crown button, so it is
	 * deselected only outside viewer mode.
	 */
	public void openLibraryDlg(boolean crown) {
		Cursor cc = m_Img3DModule.getMainPanel().getCursor();
		m_Img3DModule.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if(m_ImplantLibDlg==null){
			m_ImplantLibDlg = m_Img3DModule.getImplantLibraryDialog();
		}

		if(crown) {
			if(!m_ImplantLibDlg.isVisible()) {
				m_ImplantLibDlg.setSource(m_CrownDlgButton);
				m_ImplantLibDlg.openCrownTab();
				m_ImplantLibDlg.setVisible(m_CrownDlgButton.isSelected());
			}
			else {
				m_LibDlgButton.setSelected(false);
				m_ImplantLibDlg.openCrownTab();
				m_ImplantLibDlg.setSource(m_CrownDlgButton);
			}
		}
		else {
			if(!m_ImplantLibDlg.isVisible()) {
				m_ImplantLibDlg.setSource(m_LibDlgButton);
				m_ImplantLibDlg.openLibraryTab(true);
				m_ImplantLibDlg.setVisible(m_LibDlgButton.isSelected());
			}
			else {
				if(!m_IsViewer) {
					m_CrownDlgButton.setSelected(false);
				}
				m_ImplantLibDlg.openLibraryTab(true);
				m_ImplantLibDlg.setSource(m_LibDlgButton);
			}
		}
		m_Img3DModule.getMainPanel().setCursor(cc);
	}

	/**
	 * The centric view mode is set on the controller before the dialog is shown. When setValues
	 * fails, the dialog stays hidden and the button is deselected.
	 */
	public void openHUDlg() {
		if(m_HUDlg==null){
			m_HUDlg = m_Img3DModule.getHUDlg();
		}
		if(m_HUDlg.setValues()) {
			m_Controller.setCentricViewMode("C", false, false);
			m_HUDlg.setSource(m_HUDlgButton);
			m_HUDlg.setVisible(m_HUDlgButton.isSelected());
		}
		else {
			m_HUDlgButton.setSelected(false);
		}
	}

	/**
	 * One step back in the implant state history; the result only chooses the log message.
	 */
	public void undo() {
		if (undo(1)) {
			RxLogWriter.LOG.info("Implant change undone");
		} else {
			RxLogWriter.LOG.debug("No implant changes to undo");
		}
	}

	/**
	 * Redo is the same history call with -1 steps.
	 */
	public void redo() {
		if (undo(-1)) {
			RxLogWriter.LOG.info("Implant change redone");
		} else {
			RxLogWriter.LOG.debug("No implant changes to redo");
		}
	}

	private boolean undo(int steps) {
		return m_UndoManager.undo(steps);
	}

	/**
	 * The state supplier collects the controller's implant models into a new map on each call, so
	 * each stored state reflects the models at that moment.
	 */
	private void initializeUndo() {
		// the UndoManager needs a ModelAdapter so it can retrieve the models
		// and store their states
		m_UndoManager = new StateHistoryManager(() -> {
			HashMap<Integer, StateHistoryManager.ISerializableState> objects = new HashMap<>();
			objects.putAll(m_Controller.getImplantModels());
			return objects;
		});
		// the UndoManager listens to the Controller for changes to the models,
		// so it can store their states
		m_Controller.addModelChangeListener(event -> {
			// Only model change id 1 stores a state.
			if (event.getID() == 1) {
				boolean store = true;
				// Do not record changes that happen while the cube is being rotated
				try {
					// While the cube is rotating, no states are stored. If any part of the chain
					// to the rotation tool is null, the exception is caught and store stays true,
					// so the change is recorded.
					store = !m_Img3DModule.getRayTracingPanel().getCubeRenderer().getRotationTool().isRotationActive();
				} catch (NullPointerException e) {
					RxLogWriter.LOG.debug("RotationTool3D not initialized");
				}
				if (store) {
					m_UndoManager.storeState();
				}
			}
		});
		// the UndoManager listens to the ImageController for changes of the
		// image, so it can flush the undo buffer when the image changes
		m_ImageController.addImageChangeListener(event -> {
			// Image change id 2 drops the whole history, because old states belong to the previous
			// image.
			if (event.getID() == 2) {
				RxLogWriter.LOG.debug("Image changed, flushing undo buffer...");
				m_UndoManager.reset();
			}
		});
		// if the UndoManager has restored a state, do some finishing touches
		// (protect from recursion at the same time)
		m_UndoManager.addChangeListener(event -> {
			// A nonzero step count means a state was just restored; updates that only change the
			// history have zero steps and are ignored here.
			if (event.getSteps() != 0) {
				ImplantPlanModel implantPlanModel = m_Controller.getImplantPlanModel();
				implantPlanModel.updateCollisions();
				if (implantPlanModel.centricViewModeOn()) {
					m_Controller.setOrientationAccordingToCurrentOverlayModel("C", false);
				}
				// The manager is told to skip the next change right before updateImplants runs,
				// which is the guard against recursion mentioned above; swapping these two lines
				// removes that guard.
				m_UndoManager.ignoreNextChange();
				implantPlanModel.updateImplants();
			}
		});
	}

	/**
	 * Enables or disables the undo and redo buttons
	 */
	private void updateUndoButtons() {
		m_UndoButton.setEnabled(m_UndoManager.canUndo());
		m_RedoButton.setEnabled(m_UndoManager.canRedo());
	}

	public void openDropDown() { }


	/**
	 * Handing out the panel marks the editor as activated, so a later conclude() will clear its
	 * modes.
	 */
	public JPanel getPanel() {
		m_Activated=true;
		return m_ButtonPanel;
	}

	public LinkedList<AbstractButton> getButtonList() {
		m_Activated=true;
		return m_ButtonList;
	}

	/**
	 * Acts only once per activation: turns adding off in the controller, deselects the adding and
	 * drawing buttons, and then clears all mode buttons.
	 */
	public void conclude() {
		if(m_Activated) {
			m_Activated=false;
			if(m_AddingMode) {
				m_Controller.setImplantAdding(m_UIKey, false);
				m_AddingButton.setSelected(false);
			}
			if(m_DrawingMode) {
				m_DrawButton.setSelected(false);
			}
			deselectButtons(null);

		}
	}


	/**
	 * With excluded null, every mode button is deselected; otherwise the button that started the
	 * new mode keeps its selection.
	 */
	private void deselectButtons(AbstractButton excluded) {
		for(AbstractButton button : m_ModeButtons) {
			if(button != excluded) button.setSelected(false); // button of the new action mode should remain selected
		}
	}

	/**
	 * The tooltip is set on the action, which the button reads. The selected icon also serves as
	 * the pressed and rollover-selected icon. Minimum, preferred and maximum size are all fixed to
	 * the size of the normal icon, so a layout cannot stretch the button.
	 */
	private AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, String textForTracking, boolean isModeButton, boolean toggleButton) {
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);
		AbstractButton button = null;
		if(toggleButton) {
			button = new JToggleButton(action);
		} else {
			button = new JButton(action);

		}
		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);
		button.setPressedIcon(selectedIcon);
		button.setRolloverIcon(rolloverIcon);
		button.setRolloverSelectedIcon(selectedIcon);
		button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		button.putClientProperty("trackName", textForTracking);
		if (isModeButton) {
			m_ModeButtons.add(button);
		}
		Image image=icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));
		return button;
	}


	/**
	 * Trys to get the 3DImplant license
	 * @return true= success, false = there is no more licence
	 */
	private boolean acquire3DImplantLicense(JToggleButton btn) {
		if(m_Img3DModule.m_App.acquireLicensedFeature(104)) {
			return true;
		}
		else {
			JOptionPane.showMessageDialog(m_UI,ResApp.MSG_MAX_NUM_USERS_REACHED, ResApp.T_CANT_GET_LICENSE, JOptionPane.WARNING_MESSAGE);
			if(btn!=null) {
				btn.setSelected(false);
			}
			return false;
		}
	}


	/**
	 * The click happens only when the guide button exists, is enabled and is not yet selected, so
	 * running the command again never toggles guide mode off; doClick runs the same action and
	 * license checks as a user click.
	 */
	public IRxCommand getCommandLaunchGuideDesign() {
		return new RxSwingCommand(() -> {
				if(m_GuideModeButton != null && m_GuideModeButton.isEnabled() && ! m_GuideModeButton.isSelected()) {
					m_GuideModeButton.doClick();
				}
			});
	}


	/**
	 * Same guard as the guide command, applied to the library button, so a library that is already
	 * open is left as it is.
	 */
	public IRxCommand getCommandLaunchImplantLibrary() {
		return new RxSwingCommand(() -> {
			if(m_LibDlgButton != null && m_LibDlgButton.isEnabled() && ! m_LibDlgButton.isSelected()) {
				m_LibDlgButton.doClick();
			}
		});
	}

	/**
	 * Lets the next click on the report button keep the sleeve offset reports instead of clearing
	 * them.
	 */
	public void setClickFromGuideWizard(boolean clickFromGuideWizard) {
		this.m_clickFromGuideWizard = clickFromGuideWizard;
	}
}
