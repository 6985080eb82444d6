/*
 * Hosts three orthogonal slice panels (X, Y, Z) and an optional rendering panel in a two-column
 * centre layout, and builds the adjust toolbar whose buttons forward actions to the controller.
 * The layout is a small state machine driven by m_TwoStepOn. A first maximize request moves one
 * container to the left column and shrinks the others into the right column. A second request for
 * the same container hides everything else. A third request falls back to restorePanels, which
 * rebuilds the default grid. Each layout change ends with deferred calls that notify
 * m_Controller.panelResized and refresh ray tracing once Swing has laid out the new sizes.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import belsatec.res.img.ResImg;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.ScrollPanel;
import torrotor.res.ResImg3D;
import ralradex.tools.RxLogWriter;

/**
 * User interface for virtual voxel cube module.
 */
public class VoxelCubeUI extends AbstractUI implements IArtefactCtrl, ModuleChangeListener, SliceChangeListener, ActionModeChangeListener
{
	/** Panel for taken slices from X direction. */
	private ScrollPanel m_PanelX;
	/** Panel for taken slices from Y direction. */
	private ScrollPanel m_PanelY;
	/** Panel for taken slices from Z direction. */
	private ScrollPanel m_PanelZ;

	/** X-Panel container. */
	private JPanel m_ContainerX;
	/** Y-Panel container. */
	private JPanel m_ContainerY;
	/** Z-Panel container. */
	private JPanel m_ContainerZ;
	/** Renderer-Panel container. */
	private JPanel m_ContainerR;

	/** Is the panel restoring needed. After maximize operation restore is needed. */
	private boolean m_RestoringNeeded = true;

	/** Left part of the center panel. */
	JPanel m_CenterPanelLeft;
	/** Right part of the center panel. */
	JPanel m_CenterPanelRight;

	/**
	 * Kept so crop mode can be registered in m_ExclusiveButtons; stays null when there is no
	 * renderer panel.
	 */
	private JToggleButton			m_CropButton;

	private AbstractButton 			m_SoftResetButton;

	private AbstractButton 			m_3DFilterButton; 

	@Override
	public void lookupTableChanged()
	{
		// Forwards with this UI's key so the controller can tell which view's lookup table
		// changed.
		m_Controller.lookupTableChanged(getUIKey());
	}

	/**
	 * Gets the panel specified by the key.
	 * 
	 * @param key
	 *            The key for the panel.
	 * @return The panel.
	 */
	public SlicePanel getPanel(String key)
	{
		// Matching uses contains and the first test wins, so "XY" resolves to the X panel; a key
		// with none of the four letters throws.
		if (key.contains("X"))
			return (SlicePanel)m_PanelX.getPanel();
		else if (key.contains("Y"))
			return (SlicePanel) m_PanelY.getPanel();
		else if (key.contains("Z"))
			return (SlicePanel) m_PanelZ.getPanel();
		else if (key.contains("R"))
			return (SlicePanel) m_PanelZ.getPanel();			
		else
			throw new IllegalArgumentException();
	}

	/**
	 * Gets the panel for the given direction.
	 * 
	 * @param dir
	 *            The direction.
	 * @return The panel.
	 */
	@Override
	public SlicePanel getPanel(Object dir)
	{
		// Directions are compared by identity (==), so only the CubeOrientation constants
		// themselves match; any other object, including null, throws.
		if (dir == CubeOrientation.DIR_X)
			return (SlicePanel) m_PanelX.getPanel();
		else if (dir == CubeOrientation.DIR_Y)
			return (SlicePanel) m_PanelY.getPanel();
		else if (dir == CubeOrientation.DIR_Z)
			return (SlicePanel) m_PanelZ.getPanel();
		else
			throw new IllegalArgumentException();
	}

	/**
	 * Gets the current slice for the given direction.
	 * 
	 * @param dir
	 *            The direction.
	 * @return The slice.
	 */
	@Override
	public int getSlice(Object dir)
	{
		if (dir == CubeOrientation.DIR_X)
			return m_PanelX.getSlice();
		else if (dir == CubeOrientation.DIR_Y)
			return m_PanelY.getSlice();
		else if (dir == CubeOrientation.DIR_Z)
			return m_PanelZ.getSlice();
		else
			throw new IllegalArgumentException();
	}
	
	/**
	 * Gets the context help code.
	 * 
	 * @return The context help code.
	 */
	@Override
	public int getHelpCode()
	{
		return 540;
	}

	/**
	 * Gets the rendering threshold slider.
	 * 
	 * @return The rendering threshold slider.
	 */
	public JSlider getRenderingThresholdSlider()
	{
		return m_RendThresholdSlider;
	}

	private void maximizeX()
	{
		maximizeComponent(m_ContainerX);
	}

	/**
	 * Moves 0 to 1 to 2 through maximizeComponent, and back to 0 through restorePanels or when a
	 * different container is maximized at step 1.
	 */
	int m_TwoStepOn = 0; // 0: not maximized, 1: all panels visible, 2: one panel visible (maximized)

	/**
	 * Remembers which container took the first step, so a request for another container starts
	 * over at step 0.
	 */
	JPanel m_TwoStepPanel = null;

	public void maximizeRenderingPanel(boolean exitSeedPointMode, double zoom)
	{
		// A zoom of -1 leaves the ray tracing zoom unchanged.
		if(zoom != -1) {
			m_RendererPanel.getRayTracingPanel().setZoom(zoom);
		}
		// Forcing the state chooses the outcome of the call below: state 0 gives the first
		// maximize step, and state 2 makes maximizeComponent restore the default layout instead.
		if (exitSeedPointMode) {
			m_TwoStepOn = 0;
		} else {
			m_TwoStepOn = 2;
		}
		
	
		maximizeComponent(m_ContainerR);
	}

	private void maximizeComponent(JPanel container)
	{
		// Without an image, layout requests are ignored and the state counter is left unchanged.
		if (!m_ImageController.imageAvailable())
			return;
		
		// At step 2 a further request toggles back. Passing stillNeeded=false clears
		// m_RestoringNeeded after this restore, and restorePanels resets m_TwoStepOn to 0.
		if (m_TwoStepOn == 2) {
			m_RestoringNeeded = true;

			restorePanels(true, false);

			return;
		}
		
		if (m_TwoStepOn == 1 && m_TwoStepPanel != container) {
			m_TwoStepOn = 0;
		}
	
		// Sizes come from the stored centre panel size. For example, w=1200 and h=900 give side
		// panels of 300x300 (d), a minimum of 10x300 (d3) and a main panel of 900x900 (d2). Until
		// those fields are set they are 0, and every size is 0.
		final int w = m_CenterPanelWidth;
		final int h = m_CenterPanelHeight;
		final int width = w / 2;
		final int height = h / 3;
		Dimension d = new Dimension(height, height);
		Dimension d3 = new Dimension(10, h/3);
		Dimension d2 = new Dimension(w-height, h);

		if (m_TwoStepOn == 0) {
			// first step: the container goes to the left, the other panels stay visible on the right
			m_TwoStepOn++;
			m_TwoStepPanel = container;
			// The left column is emptied first because a Swing component has only one parent;
			// adding a container here takes it out of whichever column held it.
			m_CenterPanelLeft.removeAll();
			m_CenterPanelLeft.add(container);

			m_CenterPanelRight.removeAll();

			// The other containers are stacked in the right column in the order Y, X, Z, R, each
			// capped at the h/3 square.
			if (container != m_ContainerY) {
				m_CenterPanelRight.add(m_ContainerY);
				m_ContainerY.setMinimumSize(d3);
				m_ContainerY.setPreferredSize(d);
				m_ContainerY.setMaximumSize(d);
			}

			if (container != m_ContainerX) {
				m_CenterPanelRight.add(m_ContainerX);
				m_ContainerX.setMinimumSize(d3);
				m_ContainerX.setPreferredSize(d);
				m_ContainerX.setMaximumSize(d);
			}

			if (container != m_ContainerZ) {
				m_CenterPanelRight.add(m_ContainerZ);
				m_ContainerZ.setMinimumSize(d3);
				m_ContainerZ.setPreferredSize(d);
				m_ContainerZ.setMaximumSize(d);
			} 
		   if(m_ContainerR != null) {		
			   if(container != m_ContainerR) {
				    m_CenterPanelRight.add(m_ContainerR);
					m_ContainerR.setMinimumSize(d3);
					m_ContainerR.setPreferredSize(d);
					m_ContainerR.setMaximumSize(d);
			   }
			}
		   container.setPreferredSize(d2);
		   container.setMaximumSize(d2);

			// The nested invokeLater first resets the maximize button state of the moved panel.
			// Only on the following pass, after the new sizes are laid out, does it notify the
			// controller and refresh ray tracing.
			revalidate();

			SwingUtilities.invokeLater(() -> {
				
				if (container == m_ContainerY)
					m_PanelY.setMaximizeButtonState(false);
				if (container == m_ContainerX)
					m_PanelX.setMaximizeButtonState(false);
				if (container == m_ContainerZ)
					m_PanelZ.setMaximizeButtonState(false);
				if (m_ContainerR != null && container == m_ContainerR) {
					m_RendererPanel.setIsMaximized(false);
				}
				SwingUtilities.invokeLater(() -> {
					
					m_Controller.panelResized(getUIKey());
				
				if (m_ContainerR != null) {
					m_RendererPanel.updateRaytracing();
				}
				});
			});
			// Returning here keeps step 1 from falling through into step 2 in the same call.
			return;
		} else {
			// Step 2 hides the other containers rather than removing them, so the step 1 column
			// arrangement stays in place for the next restore.
			if (container != m_ContainerX)
				m_ContainerX.setVisible(false);
			if (container != m_ContainerY)
				m_ContainerY.setVisible(false);
			if (container != m_ContainerZ)
				m_ContainerZ.setVisible(false);
			
			if (m_ContainerR != null && container != m_ContainerR)
				m_ContainerR.setVisible(false);
			
			container.setVisible(true);
			revalidate();
			// The preferred size is set after revalidate, so it takes effect on the deferred
			// layout pass that runs before panelResized.
			container.setPreferredSize(new Dimension(w, h));
			container.setMaximumSize(new Dimension(w, h));

			m_TwoStepOn++;
			SwingUtilities.invokeLater(() -> {

					SwingUtilities.invokeLater(() -> {
						m_Controller.panelResized(getUIKey());
						if (m_ContainerR != null)
							m_RendererPanel.updateRaytracing();
					});
				});
		}
	} // end maximizeComponent

	private void maximizeY()
	{
		maximizeComponent(m_ContainerY);
	} // end maximizeY

	private void maximizeZ()
	{
		maximizeComponent(m_ContainerZ);
	} // end maximizeZ

	@Override
	protected void maximizeR()
	{
		maximizeComponent(m_ContainerR);
	} // end maximizeR

	int m_CenterPanelWidth = 0;
	int m_CenterPanelHeight = 0;

	/**
	 * Volatile so a change made on one thread is seen by reads on another.
	 */
	protected volatile boolean m_FilteringVolume;

	FilterVolume m_FilterVolume;

	@Override
	protected void restorePanels()
	{
		// stillNeeded=true keeps m_RestoringNeeded set, so a later restore request still rebuilds
		// the layout.
		restorePanels(false, true);
	} // end restorePanels

	protected void restorePanels(boolean regenerate, boolean stillNeeded)
	{
		// When no restore is pending, the whole rebuild, including the state reset, is skipped.
		if (!m_RestoringNeeded)
			return;
		if (!stillNeeded)
			m_RestoringNeeded = false;
		
		m_TwoStepOn = 0;
		
		final int w = m_CenterPanelWidth;
		final int h = m_CenterPanelHeight;
		// The default grid gives each container a quarter of the centre area, w/2 by h/2, with a
		// 6x6 minimum. Y and Z go in the left column and X and R in the right.
		final Dimension d = new Dimension(w/2, h/2);
		Dimension d2 = new Dimension(6, 6);
		
		m_CenterPanelLeft.removeAll();
		m_CenterPanelLeft.add(m_ContainerY);
		m_CenterPanelLeft.add(m_ContainerZ);

		m_CenterPanelRight.removeAll();
		m_CenterPanelRight.add(m_ContainerX);
		if(m_ContainerR != null)
			m_CenterPanelRight.add(m_ContainerR);
		
		m_ContainerX.setVisible(true);
		m_ContainerY.setVisible(true);
		m_ContainerZ.setVisible(true);
		if(m_ContainerR != null)
			m_ContainerR.setVisible(true);
		
		m_ContainerX.setMinimumSize(d2);
		m_ContainerX.setPreferredSize(d);
		m_ContainerX.setMaximumSize(d);
		
		// Each ScrollPanel is restored after its container has been resized, so it works from the
		// new bounds.
		m_PanelX.restore();

		m_ContainerY.setMinimumSize(d2);
		m_ContainerY.setPreferredSize(d);
		m_ContainerY.setMaximumSize(d);

		m_PanelY.restore();

		m_ContainerZ.setMinimumSize(d2);
		m_ContainerZ.setPreferredSize(d);
		m_ContainerZ.setMaximumSize(d);

		m_PanelZ.restore();
		
		if (m_ContainerR != null) {
			m_ContainerR.setMinimumSize(d2);
			m_ContainerR.setPreferredSize(d);
			m_ContainerR.setMaximumSize(d);
		}
		// Layout is validated now and again on two later event passes. Later deferred resizes can
		// change the slice painter's size, which is logged at each pass.
		SwingUtilities.invokeLater(() -> {
			
			m_Controller.panelResized(getUIKey());
			RxLogWriter.LOG.debug("SIZE:"+m_PanelX.getPanel().getSlicePanelPainter().getSize());
			invalidate();
			validate();
			revalidate();
			
			SwingUtilities.invokeLater(() -> {
				RxLogWriter.LOG.debug("SIZE:"+m_PanelX.getPanel().getSlicePanelPainter().getSize());
				invalidate();
				validate();
				revalidate();
			});
		});
		
		invalidate();
		validate();
		revalidate();
		

			// The loop scans the right column for the renderer container and adds it only if it is
			// missing, so it is never inserted twice. A failed add is logged and not rethrown.
			if (m_RendererPanel != null) {
				{
					boolean found = false;
					int c = m_CenterPanelRight.getComponentCount();

					for (int i = 0; i < c; i++) {
						Component co = m_CenterPanelRight.getComponent(i);
						if (co == m_ContainerR) {
							found = true;
						}
					}
					if (!found) {
						try {
							m_CenterPanelRight.add(m_ContainerR);
						} catch (Exception eee) {
							RxLogWriter.LOG.catching(eee);
						}
					}

				}

				m_RendererPanel.setIsMaximized(false);
				// The canvas is synced to the panel's current size before the new preferred size
				// is applied.
				m_RendererPanel.setCanvasSize(m_RendererPanel.getSize());
				m_RendererPanel.setVisible(true);

				m_RendererPanel.setPreferredSize(d);

			}
			revalidate();
	} // end restorePanels

	/**
	 * Buttons are collected into buttonList in display order, and optional ones are left out based
	 * on module, renderer and viewer state. The list then becomes one "adjust" toolbar group and
	 * is also appended to m_PopupButtonList after its label.
	 */
	@Override
	protected JPanel createAdjustButtonPanel(int maintoolbar, int subtoolbar)
	{
		Action action = null;
		boolean isModeButton = true;
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		AbstractButton button = null;
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_Controller.setZoomMode(getUIKey(), ((AbstractButton) e.getSource()).isSelected());
			}
		};
		button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_zoom.png"), ResImg3D.loadIcon("i_zoom_s.png"), null,
				ResImg3D.TIP_ZOOM_MODE, toggleButton, "ResImg3D.TIP_ZOOM_MODE");
		m_ButtonZoom = (JToggleButton) button;
		// Zoom mode starts selected, matching the controller's zoom mode flag being turned on by
		// the first click.
		m_ButtonZoom.setSelected(true);
		buttonList.add(button);

		if (m_Img3DModule != null) {
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Always cube 0.
					int cubeId = 0;

					JToggleButton button = (JToggleButton) e.getSource();
					// important: can we change editing? (for synchronized mouse events)
					if (!canChangeEditState())
						return;
					// The edit-mode change goes to the controller first, and only then are the
					// other exclusive buttons cleared.
					m_Controller.setCubeEditMode(getUIKey(), button.isSelected(), cubeId);
					unselectOtherExclusiveButtons(m_EditCubeButton);
				}
			};
			isModeButton = false;
			button = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_edit_cube_pos.png"),
					ResImg3D.loadIcon("i_edit_cube_pos_s.png"), null, ResImg3D.TIP_MOVE_ROTATE_VOLUME, toggleButton,
					"ResImg3D.TIP_MOVE_ROTATE_VOLUME");
			// Editing starts selected when the module is present.
			button.setSelected(true);
			buttonList.add(button);
			m_EditCubeButton = (JToggleButton) button;
			m_ExclusiveButtons.add(m_EditCubeButton);
		}
		
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onResetOrientation();
			}
		};
		isModeButton = false;
		// A plain button, not a toggle (toggle flag false), so each click runs one reset.
		m_SoftResetButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_soft_reset.png"),
				ResImg3D.loadIcon("i_soft_reset_s.png"), null, ResImg3D.L_RESET_ORIENTATION, false, "ResImg3D.L_RESET_ORIENTATION");
		m_SoftResetButton.setSelected(false);
		buttonList.add(m_SoftResetButton);
		
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				boolean show = ((AbstractButton) e.getSource()).isSelected();
				onToggleOverlay(show);
			}
		};
		button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_show_orient_lines.png"),
				ResImg3D.loadIcon("i_show_orient_lines_s.png"), null, ResImg3D.TIP_SHOW_ANNOS, toggleButton, "ResImg3D.TIP_SHOW_ANNOS");
		// Orientation-line overlay visibility follows the button's selected state, which starts
		// on.
		m_ButtonShowOLns = (JToggleButton) button;
		m_ButtonShowOLns.setSelected(true);
		buttonList.add(button);
		
		
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onHistogramDialog();
			}
		};
		button = ButtonFactory.createButton(action, ResImg.loadIcon("i_measure_histogram.png"),
				ResImg.loadIcon("i_measure_histogram_s.png"), null, ResImg.L_TB_3DH_ADJUST_LEVELS,
				toggleButton, "ResImg.L_TB_3DH_ADJUST_LEVELS");
		button.setSelected(false);
		m_HistogramDlgButton = (JToggleButton) button;
		
		buttonList.add(button);

		
		
		if(m_RendererPanel != null) {
			action = new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Orientation is reset before crop mode toggles either way, so cropping always
					// starts from the default orientation.
					onResetOrientation();
					onCropMode(((AbstractButton) e.getSource()).isSelected());
				}
			};
			isModeButton = false;
			button = ButtonFactory.createButton(action, ResImg3D.loadIcon("icon_crop.png"),
					ResImg3D.loadIcon("icon_crop_s.png"), null, ResImg3D.L_CROP, toggleButton, "ResImg3D.L_CROP");
			button.setSelected(false);
			button.setName("Crop");
			buttonList.add(button);
			m_CropButton = (JToggleButton)button;
			m_ExclusiveButtons.add(m_CropButton);
			
		}
		
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onFilter();
			}
		};
		isModeButton = false;
		// The noise filter button is built only outside viewer mode; otherwise m_3DFilterButton
		// stays null.
		if(!m_IsViewer) {
			m_3DFilterButton = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_3D_noise_filter.png"),
					ResImg3D.loadIcon("i_3D_noise_filter_s.png"), null, ResImg3D.L_3D_NOISE_FILTER, false, "ResImg3D.L_3D_NOISE_FILTER");
			m_3DFilterButton.setSelected(false);
			buttonList.add(m_3DFilterButton);
		}

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Pushes the first orientation, cast to CrossCubeOrientation, to the panoramic UI
				// when both the module and its panoramic UI exist.
				if(m_Img3DModule != null && m_Img3DModule.m_PanoramicUI != null)
					m_Img3DModule.m_PanoramicUI.setViewFromExplorer((CrossCubeOrientation)m_Orientations[0]);
			}
		};
		button = ButtonFactory.createButton(action, ResImg3D.loadIcon("i_xplor_to_pan.png"),
				ResImg3D.loadIcon("i_xplor_to_pan_s.png"), null, ResImg3D.TIP_EXPORT_VIEW, false, "ResImg3D.TIP_EXPORT_VIEW");
		// Created in every case but shown only when a module is attached, so its action's null
		// checks also cover a click without a module.
		if (m_Img3DModule != null)
			buttonList.add(button);

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onUserSettingsDialog(e);
			}
		};
		button = ButtonFactory.createButton(action, ResImg.loadIcon("i_user_settings.png"),
				ResImg.loadIcon("i_user_settings_s.png"), null, ResImg.L_DEFAULT_SETTINGS, true, "ResImg.L_DEFAULT_SETTINGS");
		buttonList.add(button);
		m_UserSettingsDlgButton = (JToggleButton)button;
		
		int buttonsPerRow = 6;
		JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
		// The button count per row, six, is passed negated here.
		JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_ADJUST, buttonList, -buttonsPerRow,
				maintoolbar, subtoolbar, true, false);
		buttonPanel.add(tbg0);
		buttonPanel.setOpaque(false);
		buttonPanel.setAlignmentX(0.5f);
		// The group label is added ahead of its buttons, so popup consumers see a String followed
		// by AbstractButtons.
		m_PopupButtonList.add(new String(ResImg3D.L_ADJUST));
		m_PopupButtonList.addAll(buttonList);

		return buttonPanel;
	}

}
