/*
 * Builds the shared parts of a 3D imaging panel: a hard/soft tissue selection combo,
 * contrast/brightness/sharpen sliders, and an adjust toolbar whose toggle buttons forward clicks
 * to the controllers. Renderer settings flow one way, from m_ImageController or the panoramic
 * slice view options into either the sliders (updateRendSliderValues) or the renderer panel
 * (updateRendValues). The render-mode popup sets modes through m_Controller, and its check marks
 * are then resynced from the first sub slice view's options. m_DialogOwner, m_Controller and
 * m_RendereringEnabled must be set before createAdjustButtonPanel runs. Every adjust button it
 * creates is also appended to m_PopupButtonList for reuse in popups.
 */
package torrotor.ui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IColorReceiver;
import belsatec.ui.LevelsDlg;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.CubeDividerDlg;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import sellemex.types_3d.Constant3D;

/**
 * Represents the main part of the 3D panel and optionally a 3D renderer window.
 * <p>
 * the 3D renderer is toggled with the show/hide renderer button.
 *
 */
public abstract class AbstractUI extends JPanel implements ActionModeChangeListener, ImageChangeListener, IColorReceiver {

	/** Renderer panel for the software 3D renderer.  */
	protected RendererPanelRT m_RendererPanel;

	/**
	 * When false, the show/hide renderer button is still created and stored but left off the
	 * adjust toolbar; it is read inside createAdjustButtonPanel, so it must be set before that
	 * call.
	 */
	protected boolean m_RendereringEnabled;

	/**
	 * Static and non-final, so a change applies to every instance laid out afterwards; the tissue
	 * combo is sized 30 pixels narrower than this.
	 */
	public static int m_ControlPanelWidth = 290 - 6;

	/**
	 * Shares the 0 to 511 range with m_WindowSlider; both are inverted in
	 * createAdjustPanelSliders.
	 */
	protected final JSlider m_LevelSlider = new JSlider(JSlider.HORIZONTAL, 0, 511, 0);

	protected final JSlider m_WindowSlider = new JSlider(JSlider.HORIZONTAL, 0, 511, 0);

	/** Slider for sharpening the image. Integer values: [-10 .. 10]. */
	protected final JSlider m_SharpenSlider = new JSlider(0, -10, 10, 0);

	/** Label that shows the actual brightness value. */
	protected final JLabel m_LevelLabel = new JLabel("4095");

	/** Label that shows the actual contrast value. */
	protected final JLabel m_WindowLabel = new JLabel("4095");

	/** Label that shows the sharpening strength. */
	protected final JLabel m_SharpenLabel = new JLabel("0");


	/**
	 * Shown instead of m_RendBasicControlsPanel while render mode 6 is active; both panels must
	 * exist before updateRendSliderValues runs with a selected combo item, since it switches their
	 * visibility without null checks.
	 */
	protected JPanel m_RendMultiOpacityPanel;

	protected JPanel m_RendBasicControlsPanel;

	/**
	 * In this class only the move/rotate volume button is added; the list is never cleared here,
	 * so each createAdjustButtonPanel call appends another button.
	 */
	protected LinkedList<AbstractButton> m_ExclusiveButtons = new LinkedList<AbstractButton>();

	protected JToggleButton m_RendAnnoOverlayButton;

	/**
	 * Created selected and stored even when rendering is disabled and the button is not placed on
	 * the toolbar.
	 */
	protected JToggleButton m_ShowRendButton;

	protected JToggleButton m_UserSettingsDlgButton;

	protected JToggleButton m_CubeRangeDlgButton;

	protected JToggleButton m_HistogramDlgButton;

	protected JToggleButton m_RendXRayOverlayButton;

	protected JToggleButton m_EditCubeButton;

	protected JToggleButton m_ButtonShowOLns;

	protected JToggleButton m_ButtonZoom;

	/**
	 * Owner frame handed to the cube divider dialog; must be assigned before
	 * createAdjustButtonPanel.
	 */
	protected Frame						m_DialogOwner;

	public ImageController m_ImageController;

	public ActionController m_Controller;

	protected CubeDividerDlg m_CubeDividerDlg;



	/** Popup menu which is used for context menu popup on the viewport image. Sets rendering mode. */
	protected JPopupMenu m_RenderModePopup;


	/**
	 * Only the two tissue labels are added here; updateRendSliderValues treats any other selected
	 * item as a panorama name.
	 */
	protected JComboBox<String> m_RendSettingsSelectionCombo;

	/**
	 * Compared with equals against the selected combo item, so the label text itself serves as the
	 * selection key.
	 */
	protected static final String REND_HARD_TISSUE = ResImg3D.L_HARD_TISSUE;

	protected static final String REND_SOFT_TISSUE = ResImg3D.L_SOFT_TISSUE;


	/**
	 * Creates the hard/soft tissue selection combo wrapped in a panel.
	 *
	 * @return
	 */
	public JPanel createRendSettingsSelectionCombo() {
		// Raw type here; it is stored into a field typed JComboBox<String>, and selected items are
		// later cast to String.
		JComboBox combo1;
		combo1 = new JComboBox();
		combo1.setAlignmentX(Component.CENTER_ALIGNMENT);
		combo1.setEditable(false);
		combo1.addItem(REND_HARD_TISSUE);
		combo1.addItem(REND_SOFT_TISSUE);
		// Hard tissue is selected first, so the sliders initially follow the hard tissue settings.
		combo1.setSelectedIndex(0);
		PanelFactory.setDockedLookAndFeel(combo1);

		combo1.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onRendSettingsComboAction();
			}
		});
		combo1.setEnabled(true);
		// Fixed 32 pixel height, with width tied to the shared control panel width.
		LayoutTools.setComponentSize(combo1, m_ControlPanelWidth-30, 32);
		combo1.setVisible(true);
		m_RendSettingsSelectionCombo = combo1;

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setOpaque(false);

		panel.add(combo1);
		return panel;
	}



	/**
	 * Updates all rendSliderValues
	 */
	public void updateRendSliderValues() {
		// Guards calls that arrive before createRendSettingsSelectionCombo has built the combo, or
		// when nothing is selected.
		if ( m_RendSettingsSelectionCombo == null) {
			return;
		}

		String item = (String)m_RendSettingsSelectionCombo.getSelectedItem();
		if ( item == null) {
			return;
		}


		// render mode 6: multi opacity
		if ( m_ImageController.getRendMode() == 6) {
			m_RendMultiOpacityPanel.setVisible(true);
			m_RendBasicControlsPanel.setVisible(false);
		} else {
			m_RendMultiOpacityPanel.setVisible(false);
			m_RendBasicControlsPanel.setVisible(true);
		}

		// Hard tissue reads channel 0 with transparency on a 0 to 10 scale; the multi-opacity
		// sliders take elements 3, 4 and 5 of the multi-threshold array truncated to int, so 42.9
		// becomes 42.
		if ( item.equals(REND_HARD_TISSUE)) {
			updateRendThresholdSlider(m_ImageController.getRendThreshold(0));
			updateRendTransparencySlider(m_ImageController.getRendTransparency(0), 0, 10);
			updateRendBrightnessSlider(m_ImageController.getRendBrightness());
			updateRendContrastSlider(m_ImageController.getRendContrast());

			double[] vals = m_ImageController.getRendMultiThreshold(null);
			updateRendMultiOpacitySliders((int)vals[3],(int)vals[4],(int)vals[5]);
		} else if ( item.equals(REND_SOFT_TISSUE)) {
			// Soft tissue uses overlay 0; its transparency is a fraction scaled to 0 to 100, so
			// 0.35 shows as 35.
			updateRendThresholdSlider(m_ImageController.getSoftTissueOverlay(0).getThreshold());
			updateRendTransparencySlider((int)(m_ImageController.getSoftTissueOverlay(0).getTransparency()*100.0), 0, 100);
		} else {
			SliceViewOptions opts = null;
			// "All Panoramics" reads sub slice 0 of this module's panoramic key, while a single
			// panorama name is resolved through getSliceViewOptionsOfSelectedPanorama.
			String key = Constant3D.getPanoramicOfThisModule(this.getUIKey());
			if ( item.equals("All Panoramics")) {
				opts = m_Controller.getSubSliceViewOptions(0,key);
			} else {
				opts = getSliceViewOptionsOfSelectedPanorama(item);
			}
			// When no options are found, the sliders keep whatever values they already show.
			if (opts != null) {
				// The built-in preset for the current render mode ordinal supplies a fallback for
				// each attribute that has no stored value, so each slider gets a value whenever
				// options exist.
				int rendMode = opts.getRenderMode().ordinal();
				RendPreset preset = RendOptions.getBuildInPreset(rendMode);

				// view attributes: 51 threshold, 52 transparency, 48 brightness, 49 contrast
				Double val = opts.getViewAttrib(51);
				if (val != null) {
					updateRendThresholdSlider(val.intValue());
				} else {
					updateRendThresholdSlider(preset.getThreshold());
				}
				val = opts.getViewAttrib(52);
				if (val != null) {
					updateRendTransparencySlider(val.intValue(), 0, 10);
				} else {
					updateRendTransparencySlider(preset.getTransparency(), 0, 10);
				}
				val = opts.getViewAttrib(48);
				if (val != null) {
					RxLogWriter.LOG.debug("updateRendSliderValues val "+val);
					updateRendBrightnessSlider(val.intValue());
				} else {
					updateRendBrightnessSlider(preset.getBrightness());
				}
				val = opts.getViewAttrib(49);
				if (val != null) {
					updateRendContrastSlider(val.intValue());
				} else {
					updateRendContrastSlider(preset.getContrast());
				}
			}
		}
	}

	/**
	 * Base implementation ignores the request.
	 */
	protected void adjustRendOfSelectedPanorama(String selItem, int attribId,
			double value) {
	}

	/**
	 * Base implementation returns null, so selecting a named panorama leaves the sliders unchanged
	 * unless a subclass supplies options.
	 */
	protected SliceViewOptions getSliceViewOptionsOfSelectedPanorama(String selItem) {
		return null;
	}


	/**
	 * Updates all rendering values of the renderer panel.
	 */
	public void updateRendValues() {
		// Does nothing until a renderer panel exists; otherwise every value is pushed again from
		// the image controller on each call.
		if (m_RendererPanel != null) {
			m_RendererPanel.setThreshold(m_ImageController.getRendThreshold(0), false);
			m_RendererPanel.setRendBrightness(m_ImageController.getRendBrightness());
			m_RendererPanel.setRendContrast(m_ImageController.getRendContrast());
			m_RendererPanel.setRendGamma(m_ImageController.getRendGamma());
			// The controller keeps transparency on the same 0 to 10 scale as the sliders, while
			// the renderer takes a fraction, so 7 becomes 0.7.
			m_RendererPanel.setTransparency(((double)m_ImageController.getRendTransparency(0))/10.0, false); //divide transparency by 10
			m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());

			// set new rendering mode
			int mode = m_ImageController.getRendMode();
			// The mode is set after the single-value settings; in multi-opacity mode the call
			// below then supplies that mode's own parameters.
			m_RendererPanel.setMode(mode);

			// render mode 6: multi opacity
			if (mode == 6) {


				double[] vals = m_ImageController.getRendMultiThreshold(null);

				// Elements 0 to 2 go in as int thresholds and 3 to 5 as doubles, element 6 equal
				// to 1.0 acts as a boolean flag for the opacity calculation, and element 7 is
				// passed through, so the array needs at least 8 values.
				double[] opa = LevelsDlg.calcOpacities(vals[0],vals[1],vals[2],vals[3],vals[4],vals[5],vals[6] == 1.0,null);
				m_RendererPanel.setMultiThreshold((int)vals[0],(int)vals[1],(int)vals[2],vals[3],vals[4],vals[5],opa,vals[7],false);
			}

			// Both overlays are forced on at every call, and the toggle buttons are selected first
			// so they match; the null checks cover calls made before the toolbar exists.
			if ( this.m_RendXRayOverlayButton != null) {
				this.m_RendXRayOverlayButton.setSelected(true);
			}

			if ( this.m_RendAnnoOverlayButton != null) {
				this.m_RendAnnoOverlayButton.setSelected(true);
			}
			m_RendererPanel.showXRayOverlay(true);
			m_RendererPanel.showAnnotationOverlay(true);

		}
	}



	/**
	 * Returns the selected renderer setting preset ( bone/soft tissue)
	 */
	public RendPreset getRendSettingsPreset() {
		return null;
	}


	/** Invoked when a menu item has been hit. Calls the 3D render controller to set a new render mode for the viewport image. */
	public void onRendPopupAction(int rendVal) {
		// Without a popup there are no check marks to refresh, so the whole call is ignored.
		if (m_RenderModePopup == null) {
			return;
		}
		String key=Constant3D.getPanoramicOfThisModule(this.getUIKey());
		// The new mode is applied to every visible panel position of this module's panoramic key;
		// the check marks are then resynced from the controller rather than from rendVal.
		m_Controller.setPanoramicRenderingMode(key, rendVal, this.getVisiblePanelPositions(key));
		updateRenderModePopup();
	}


	/**
	 * Updates render mode popup menú.
	 */
	public void updateRenderModePopup() {
		int i, index;
		index = 0;
		// Defaults to index 0 when no slice view options exist, which marks the first item.
		SliceViewOptions opts = m_Controller.getSubSliceViewOptions(0, Constant3D.getPanoramicOfThisModule(this.getUIKey()));
		if ( opts != null) {
			index = opts.getRenderMode().ordinal();
		}
		// Indices count every popup component, not just menu items, so items must sit at positions
		// equal to the render-mode ordinals for the right one to be checked.
		for (i = 0; i < m_RenderModePopup.getComponentCount(); i++) {
			Component c = m_RenderModePopup.getComponent(i);
			if (c instanceof JMenuItem) {
				((JMenuItem)c).setSelected((i == index));
			}
		}
	}


	abstract protected JPanel createAdjustPanel();



	/**
	 * Stacks contrast, brightness and sharpen rows with 2 pixel gaps; sliders and wrappers are
	 * made non-opaque so the dark parent background shows through.
	 */
	protected JPanel createAdjustPanelSliders() {
		JPanel wpanel = PanelFactory.createSliderPanel("d_contrast.png", m_WindowSlider, m_WindowLabel);
		JPanel lpanel = PanelFactory.createSliderPanel("d_brightness.png", m_LevelSlider, m_LevelLabel);
		JPanel spanel = PanelFactory.createSliderPanel("d_transparency.png", m_SharpenSlider, m_SharpenLabel);

		wpanel.setOpaque(false);
		lpanel.setOpaque(false);
		spanel.setOpaque(false);

		m_WindowSlider.setOpaque(false);
		m_LevelSlider.setOpaque(false);
		m_SharpenSlider.setOpaque(false);

		// Inverted, so values on these two sliders grow from right to left; the sharpen slider
		// keeps the normal direction.
		m_WindowSlider.setInverted(true);
		m_LevelSlider.setInverted(true);

		m_WindowLabel.setFont(PanelFactory.m_SmallFont);
		m_LevelLabel.setFont(PanelFactory.m_SmallFont);
		m_SharpenLabel.setFont(PanelFactory.m_SmallFont);

		m_WindowLabel.setForeground(LAFConstants.GREY0);
		m_LevelLabel.setForeground(LAFConstants.GREY0);
		m_SharpenLabel.setForeground(LAFConstants.GREY0);

		m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_CONTRAST);
		m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_BRIGHTNESS);
		m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_SHARPEN);

		// The string keys register the sliders for usage tracking under resource names, not
		// display text.
		UsageTrackingTools.registerSlider(m_WindowSlider,"ResImg.L_CONTRAST");
		UsageTrackingTools.registerSlider(m_LevelSlider,"ResImg.L_BRIGHTNESS");
		UsageTrackingTools.registerSlider(m_SharpenSlider,"ResImg.L_SHARPEN");

		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		panel.setOpaque(false);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(wpanel);
		panel.add(Box.createRigidArea(new Dimension(0, 2)));
		panel.add(lpanel);
		panel.add(Box.createRigidArea(new Dimension(0, 2)));
		panel.add(spanel);
		return panel;
	}



	/**
	 * Button order in buttonList sets the toolbar order; maintoolbar and subtoolbar are passed
	 * straight to RomexisToolBar.createToolBarPanel.
	 */
	protected JPanel createAdjustButtonPanel(int maintoolbar, int subtoolbar) {
		Action action = null;
		AbstractButton button;
		boolean toggleButton = true;

		JToggleButton buttonEditCube = null;

		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();



		//ZOOM
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Zoom mode follows the button's selected state after the click, keyed by this
				// panel's UI key.
				m_Controller.setZoomMode(getUIKey(),((AbstractButton)e.getSource()).isSelected());
			}
		};
		button = ButtonFactory.createButton( action,
				ResImg3D.loadIcon("i_zoom.png"),
				ResImg3D.loadIcon("i_zoom_s.png"),
				ResImg3D.loadIcon("i_zoom_h.png"),
				ResImg3D.TIP_ZOOM_MODE, toggleButton, "ResImg3D."+"TIP_ZOOM_MODE");

		m_ButtonZoom= (JToggleButton) button;
		// Starts selected, as do the move/rotate volume and orientation line buttons, while the
		// histogram button starts unselected.
		m_ButtonZoom.setSelected(true);
		buttonList.add(button);



		//MOVE VOLUME
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractUI.this.onCubeEditMode(((AbstractButton)e.getSource()).isSelected());
			}
		};
		button= ButtonFactory.createButton( action,
				ResImg3D.loadIcon("i_edit_cube_pos.png"),
				ResImg3D.loadIcon("i_edit_cube_pos_s.png"),
				ResImg3D.loadIcon("i_edit_cube_pos_h.png"),
				ResImg3D.TIP_MOVE_ROTATE_VOLUME, toggleButton, "ResImg3D."+"TIP_MOVE_ROTATE_VOLUME");
		((JToggleButton) button).setSelected(true);
		buttonList.add(button);
		buttonEditCube = (JToggleButton) button;
		m_EditCubeButton = buttonEditCube;
		// The only button built here that is registered as exclusive.
		m_ExclusiveButtons.add(buttonEditCube);

		//BUTTON SHOW ORIENTATION LINES
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean b = ((AbstractButton)e.getSource()).isSelected();
				AbstractUI.this.onToggleOverlay(b);
			}
		};
		button = ButtonFactory.createButton( action,
				ResImg3D.loadIcon("i_show_orient_lines.png"),
				ResImg3D.loadIcon("i_show_orient_lines_s.png"),
				ResImg3D.loadIcon("i_show_orient_lines_h.png"),
				ResImg3D.TIP_SHOW_ANNOS, toggleButton, "ResImg3D."+"TIP_SHOW_ANNOS");
		m_ButtonShowOLns = (JToggleButton) button;
		m_ButtonShowOLns.setSelected(true);
		buttonList.add(button);

		//HIST		

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractUI.this.onHistogramDialog();
			}
		};			
		button = ButtonFactory.createButton( action,
				ResImg.loadIcon("i_measure_histogram.png"),
				ResImg.loadIcon("i_measure_histogram_s.png"),
				ResImg.loadIcon("i_measure_histogram_h.png"),
				ResImg.L_TB_3DH_ADJUST_LEVELS, toggleButton, "ResImg."+"L_TB_3DH_ADJUST_LEVELS");
		button.setSelected(false);
		m_HistogramDlgButton = (JToggleButton)button;
		buttonList.add(button);


		// DATA RANGE
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractUI.this.onCubeDividerDialog(e);
			}
		};
		// The medical property only swaps icons; label, tip and action stay the same.
		if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
			button = ButtonFactory.createButton( action,
					ResImg3D.loadIcon("i_define_cube_range2.png"),
					ResImg3D.loadIcon("i_define_cube_range2_s.png"),
					null,
					ResImg3D.L_DATA_RANGE, toggleButton,"ResImg3D."+"L_DATA_RANGE");
		}
		else {
			button = ButtonFactory.createButton( action,
					ResImg3D.loadIcon("i_define_cube_range.png"),
					ResImg3D.loadIcon("i_define_cube_range_s.png"),
					null,
					ResImg3D.L_DATA_RANGE, toggleButton,"ResImg3D."+"L_DATA_RANGE");
		}
		buttonList.add(button);
		m_CubeRangeDlgButton= (JToggleButton)button;
		// The dialog is built eagerly with the current owner, controller and UI key, replacing any
		// dialog from an earlier call.
		m_CubeDividerDlg = new CubeDividerDlg(m_DialogOwner, m_Controller,getUIKey());


		//RENDERER
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean show = ((AbstractButton)e.getSource()).isSelected();
				onShowRenderer(show);
			}
		};

		if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
			button = ButtonFactory.createButton( action,
					ResImg3D.loadIcon("i_3D_view2.png"),
					ResImg3D.loadIcon("i_3D_view2_s.png"),
					ResImg3D.loadIcon("i_3D_view2_h.png"),
					ResImg3D.L_SHOW_HIDE_RENDERER, toggleButton, "ResImg3D."+"L_SHOW_HIDE_RENDERER");
		}
		else {
			button = ButtonFactory.createButton( action,
					ResImg3D.loadIcon("i_3D_view.png"),
					ResImg3D.loadIcon("i_3D_view_s.png"),
					ResImg3D.loadIcon("i_3D_view_h.png"),
					ResImg3D.L_SHOW_HIDE_RENDERER, toggleButton, "ResImg3D."+"L_SHOW_HIDE_RENDERER");
		}

		button.setSelected(true);

		// The button is created either way, so m_ShowRendButton is set after this method even when
		// it is not shown.
		if ( m_RendereringEnabled ) {
			buttonList.add(button);
		}

		m_ShowRendButton= (JToggleButton)button;

		//USER SETTINGS DIALOG BUTTON

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractUI.this.onUserSettingsDialog(e);
			}
		};
		button = ButtonFactory.createButton( action,
				ResImg.loadIcon("i_user_settings.png"),
				ResImg.loadIcon("i_user_settings_s.png"),
				ResImg.loadIcon("i_user_settings_h.png"),
				ResImg.L_DEFAULT_SETTINGS, true, "ResImg."+"L_DEFAULT_SETTINGS");
		buttonList.add(button);

		m_UserSettingsDlgButton= (JToggleButton)button;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
		JPanel tbg0 = RomexisToolBar.createToolBarPanel(
				ResImg3D.L_ADJUST,
				buttonList, -6,
				maintoolbar, subtoolbar,
				true, false);
		buttonPanel.add(tbg0);
		buttonPanel.setOpaque(false);
		// A String header precedes the buttons, so users of the popup list must handle both String
		// and button entries; repeated calls append duplicates.
		m_PopupButtonList.add(new String(ResImg3D.L_ADJUST)); /* header */
		m_PopupButtonList.addAll(buttonList);
		return buttonPanel;

	}



	/**
	 * Mixes String headers with buttons, hence Object elements.
	 */
	protected LinkedList<Object> m_PopupButtonList = new LinkedList<Object>();

	protected LinkedList<Object> m_PopupAnnotationButtonList = new LinkedList<Object>();

	GuideCreation m_Guide;


	/**
	 * Returns the live list, not a copy, so callers see later additions and can change it.
	 */
	public LinkedList getPopupButtonList() {
		return m_PopupButtonList;
	}


	public LinkedList getPopupAnnotationButtonList() {
		return m_PopupAnnotationButtonList;
	}

}
