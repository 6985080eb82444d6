/*
 * Builds the 3D rendering toolbar for a panel that hosts a ray-traced renderer, then wires each
 * toggle button to the renderer panel or to the soft-tissue overlay. createRendButtonPanel creates
 * every button with an anonymous action, keeps it in a protected field so other handlers can read
 * or click it, and adds it to the toolbar list unless getUIKey() or m_IsViewer excludes it.
 * Several handlers chain through doClick, so one toggle can drive another, for example keeping the
 * X-ray and annotation overlays from both being off. The renderer panel, image controller,
 * controller and dialog owner are read inside the handlers, so they must be set before the user
 * clicks. The smoothing, blur and clean buttons read m_RendererPanel without a null check, so it
 * must be assigned before createRendButtonPanel is called.
 */
package torrotor.ui;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.commons.collections4.CollectionUtils;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import cyrerex.LAFConstants;
import sellemex.melmetra.Overlay;

public abstract class AbstractUI extends JPanel
			implements ActionModeChangeListener, ImageChangeListener, IColorReceiver {
	
	protected RendererPanelRT m_RendererPanel;
	/**
	 * Horizontal slider (orientation 0) over 0..100 starting at 40; anatomic mode pushes it to 100
	 * and later restores the saved value.
	 */
	protected JSlider m_VolumeTransparencySlider = new JSlider(0, 0, 100, 40);

	/**
	 * The X, Y and Z plane buttons each trigger a plane-visibility refresh; m_ButtonXYZPlane
	 * copies its own state onto all three at once.
	 */
	protected JToggleButton m_ButtonXPlane;
	protected JToggleButton m_ButtonYPlane;
	protected JToggleButton m_ButtonZPlane;
	protected JToggleButton m_ButtonXYZPlane;
	
	protected JToggleButton m_AnatomicModeButton;
	protected JToggleButton m_CleanModeButton;
	protected JToggleButton m_DistanceBlurButton;
	protected JToggleButton m_SmoothingButton;
	protected JToggleButton m_PseudoButton;
	protected JToggleButton m_RendAnnoOverlayButton;
	protected JToggleButton m_PerspectiveButton;
	protected JToggleButton m_ShowVBoxButton;
	protected JToggleButton m_RendHistogramDlgButton;
	protected JToggleButton m_RendXRayOverlayButton;
	protected JToggleButton m_RendSoftTissueButton;
	protected JToggleButton m_RendOutlineButton;
	protected JToggleButton m_RendColorButton;
	
	/**
	 * Owner frame passed to ColorChooserDlg when the soft-tissue colour button is pressed.
	 */
	protected Frame m_DialogOwner;
	
	public ImageController m_ImageController;
	public ActionController m_Controller;
	/**
	 * When true, the anatomic colour button is still created but is not added to the toolbar.
	 */
	protected boolean m_IsViewer = false;
	
	
	/**
	 * Draw listener whose drawingDone callback ignores the outline, world position and ray it
	 * receives; createRendButtonPanel stores one in drawListener_.
	 */
	final class DummyDrawListener implements IDrawListener {
		
		@Override
		public void drawingDone(ArrayList<Point2D.Double> outline,
				Point3d mouse_world_pos, Vector3d mwp_ray, boolean clean) {
			// do nothing
		}
		
	}
	private	DummyDrawListener drawListener_;
	
	
	/**
	 * Creates the buttons in a fixed order, and that order becomes the toolbar order; any
	 * caller-supplied buttons are appended last. A null or empty additionalButtonList is skipped
	 * by CollectionUtils.isEmpty. The built toolbar is returned wrapped in an empty, non-opaque
	 * panel. Calling it again replaces every button field and drawListener_.
	 */
	protected JPanel createRendButtonPanel(List<AbstractButton> additionalButtonList) {
		
		Action action = null;
		// Passed as the last argument to createTbButton; the casts to JToggleButton below depend
		// on the factory returning toggle buttons when it is true.
		boolean toggleButton = true;
		LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
		
		// The histogram, pseudo and X-ray overlay buttons exist only when a renderer panel is
		// present. The pseudo button is stored in m_PseudoButton but is not added to buttonList
		// here.
		if (m_RendererPanel!=null){
			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onRendHistogramDialog();
				}
			};
			AbstractButton button = ButtonFactory.createTbButton(action,
                    ResImg.loadIcon("i_measure_histogram.png"), null,
                    ResImg.loadIcon("i_measure_histogram_s.png"), ResImg.L_ADJUST_LEVELS, "ResImg.L_ADJUST_LEVELS",
                    true);
		    button.setSelected(false);
		    m_RendHistogramDlgButton = (JToggleButton)button;
		    buttonList.add(button);

			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onShowPseudo(((AbstractButton)e.getSource()).isSelected());
				}
			};

			button = ButtonFactory.createTbButton(action,
                    ResImg3D.loadIcon("i_show_pseudo.png"), null,
                    ResImg3D.loadIcon("i_show_pseudo_s.png"), ResImg3D.L_SHOW_PSEUDO, "ResImg3D.L_SHOW_PSEUDO",
                    toggleButton);
			// Starts in the renderer's current pseudo state so the button and the view agree.
			button.setSelected(m_RendererPanel.getShowPseudo());
			m_PseudoButton = (JToggleButton)button;

			action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					boolean selected = ((AbstractButton)e.getSource()).isSelected();
					// Keeps at least one overlay visible: turning X-ray off while annotations are
					// off clicks the annotation button, which runs its own action and shows
					// annotations.
					if (!selected && !m_RendAnnoOverlayButton.isSelected())
						m_RendAnnoOverlayButton.doClick();
					m_RendererPanel.showXRayOverlay(selected);
				}
			};
			
			m_RendXRayOverlayButton = (JToggleButton)ButtonFactory.createTbButton(action, 
                    ResImg3D.loadIcon("i_3D_view.png"), null,
                    ResImg3D.loadIcon("i_3D_view_s.png"),
                    ResImg3D.L_SHOW_HIDE_RENDERER, "ResImg3D.L_SHOW_HIDE_RENDERER",
                    toggleButton);
			// Starts selected whatever the renderer's state is, so the first click hides the X-ray
			// overlay.
			m_RendXRayOverlayButton.setSelected(true);
			// Under the "CEPHU" key the button is still created and stored, because the annotation
			// and anatomic handlers click it, but it is left off the toolbar.
			if(!getUIKey().equals("CEPHU"))
				buttonList.add(m_RendXRayOverlayButton);
		}
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AbstractButton button = (AbstractButton)e.getSource();
				// When checkRendRotationState() returns true the toggle is undone and the renderer
				// is left unchanged. The same pattern guards the plane buttons.
				if (!checkRendRotationState()) {
					m_RendererPanel.showAnnotationOverlay(button.isSelected());
					// This mirrors the X-ray rule: hiding annotations while X-ray is off clicks
					// X-ray back on.
					if (!button.isSelected()) {
						if (!m_RendXRayOverlayButton.isSelected())
							m_RendXRayOverlayButton.doClick();
					}
				} else {
					button.setSelected(false);
				}
			}
		};

		AbstractButton button = ButtonFactory.createTbButton(action,
                ResImg3D.loadIcon("i_show_orient_lines.png"), null,
                ResImg3D.loadIcon("i_show_orient_lines_s.png"), ResImg3D.TIP_SHOW_ANNOS,
                "ResImg3D.TIP_SHOW_ANNOS", true);
		// Null-safe initial state: with no renderer panel, the button starts deselected.
		button.setSelected(m_RendererPanel!= null && m_RendererPanel.getShowAnnotationOverlays());
		m_RendAnnoOverlayButton = (JToggleButton)button;
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_RendAnnoOverlayButton);

		// Shared by the X, Y and Z plane buttons: recompute plane visibility from the button
		// states, then refresh the renderer.
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!checkRendRotationState()) {
					updateRenderingPlaneVisibility();
					m_RendererPanel.update();
				} else {
					((AbstractButton)e.getSource()).setSelected(false);
				}
			}
		};

		button = ButtonFactory.createTbButton(action, 
                ResImg3D.loadIcon("i_plane_x.png"), null,
                ResImg3D.loadIcon("i_plane_x_s.png"),
                ResImg3D.L_SHOW_SAGITTAL, "ResImg3D.L_SHOW_SAGITTAL",
                toggleButton);
		m_ButtonXPlane = (JToggleButton)button;
		m_ButtonXPlane.setSelected(false);
		// The "S" and "CEPHU" keys hide the single-plane buttons; the all-planes button is hidden
		// only under "S".
		if(!getUIKey().equals("S") && !getUIKey().equals("CEPHU"))
			buttonList.add(m_ButtonXPlane);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!checkRendRotationState()) {
					updateRenderingPlaneVisibility();
					m_RendererPanel.update();
				} else {
					((AbstractButton)e.getSource()).setSelected(false);
				}
			}
		};

		button = ButtonFactory.createTbButton(action,
                ResImg3D.loadIcon("i_plane_y.png"), null,
                ResImg3D.loadIcon("i_plane_y_s.png"), ResImg3D.L_SHOW_CORONAL,
                "ResImg3D.L_SHOW_CORONAL", toggleButton);
		m_ButtonYPlane = (JToggleButton)button;
		m_ButtonYPlane.setSelected(false);
		if(!getUIKey().equals("S") && !getUIKey().equals("CEPHU"))
			buttonList.add(m_ButtonYPlane);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!checkRendRotationState()) {
					updateRenderingPlaneVisibility();
					m_RendererPanel.update();
				} else {
					((AbstractButton)e.getSource()).setSelected(false);
				}
			}
		};

		button = ButtonFactory.createTbButton(action, 
                ResImg3D.loadIcon("i_plane_z.png"), null,
                ResImg3D.loadIcon("i_plane_z_s.png"), ResImg3D.L_SHOW_AXIAL,
                "ResImg3D.L_SHOW_AXIAL", toggleButton);
		m_ButtonZPlane = (JToggleButton)button;
		m_ButtonZPlane.setSelected(false);
		if(!getUIKey().equals("S") && !getUIKey().equals("CEPHU"))
			buttonList.add(m_ButtonZPlane);


		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (!checkRendRotationState()) {
					// setSelected does not fire the plane buttons' own actions, so visibility is
					// recomputed and the renderer updated only once, below.
					m_ButtonXPlane.setSelected(m_ButtonXYZPlane.isSelected());
					m_ButtonYPlane.setSelected(m_ButtonXYZPlane.isSelected());
					m_ButtonZPlane.setSelected(m_ButtonXYZPlane.isSelected());
					updateRenderingPlaneVisibility();
					m_RendererPanel.update();
				} else {
					m_ButtonXYZPlane.setSelected(false);
				}
			}
		};
		button = ButtonFactory.createTbButton(action,
                ResImg3D.loadIcon("i_plane_xyz.png"), null,
                ResImg3D.loadIcon("i_plane_xyz_s.png"), ResImg3D.L_SHOW_ALL_PLANES,
                "ResImg3D.L_SHOW_ALL_PLANES", toggleButton);
		m_ButtonXYZPlane = (JToggleButton)button;
		m_ButtonXYZPlane.setSelected(false);
		if(!getUIKey().equals("S"))
			buttonList.add(m_ButtonXYZPlane);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_RendererPanel.onShowVBox(((AbstractButton)e.getSource()).isSelected());
			}
		};

		button = ButtonFactory.createTbButton(action,
                ResImg3D.loadIcon("i_show_vbox.png"), null,
                ResImg3D.loadIcon("i_show_vbox_s.png"), ResImg3D.L_SHOW_VBOX,
                "ResImg3D.L_SHOW_VBOX", toggleButton);
		button.setSelected(m_RendererPanel!= null  && m_RendererPanel.getShowVBox());
		m_ShowVBoxButton = (JToggleButton)button;
		
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_ShowVBoxButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_RendererPanel.onShowPerspective(((AbstractButton)e.getSource()).isSelected());
			}
		};

		button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon(
                "i_show_perspective.png"), null,
                ResImg3D.loadIcon("i_show_perspective_s.png"), ResImg3D.L_SHOW_PERSPECTIVE,
                "ResImg3D.L_SHOW_PERSPECTIVE", toggleButton);
		button.setSelected(m_RendererPanel!= null  && m_RendererPanel.getShowPerspective());
		m_PerspectiveButton = (JToggleButton)button;
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_PerspectiveButton);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Works on soft-tissue overlay 0. If there is none, the click changes nothing in
				// the renderer, but the button keeps its new selected state.
				Overlay overlay = m_ImageController.getSoftTissueOverlay(0);
				if (overlay != null) {
					int softTissueVisible = 0;
					if(((AbstractButton)e.getSource()).isSelected())
						softTissueVisible = 1;
					// The enabled flag is an int: 1 when the button is selected, 0 when it is not.
					overlay.setEnabled(softTissueVisible);
					updateRendButtonStates();
					if (m_RendererPanel != null)
						m_RendererPanel.updateSoftTissueOverlay(overlay, true);
				}
			}
		};
		
		button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon(
                "i_soft_tissue.png"), null,
                ResImg3D.loadIcon("i_soft_tissue_s.png"), ResImg3D.TIP_SHOW_SOFT_TISSUE,
                "ResImg3D.TIP_SHOW_SOFT_TISSUE", toggleButton);
		button.setSelected(false);
		m_RendSoftTissueButton = (JToggleButton) button;

		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_RendSoftTissueButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Overlay overlay = m_ImageController.getSoftTissueOverlay(0);
				if (overlay != null) {
					if (((AbstractButton)e.getSource()).isSelected()) {
						// Selecting sets type 3 and forces the overlay enabled. Deselecting only
						// sets type 0 and leaves the enabled flag as the soft-tissue button last
						// set it.
						overlay.setType(3);
						overlay.setEnabled(1);
					} else {
						overlay.setType(0);
					}
					updateRendButtonStates();
					if (m_RendererPanel != null)
						m_RendererPanel.updateSoftTissueOverlay(overlay, true);
				}
			}
		};
		
		button = ButtonFactory.createTbButton(action, 
                ResImg3D.loadIcon("i_soft_tissue_outline.png"), null,
                ResImg3D.loadIcon("i_soft_tissue_outline_s.png"),
                ResImg3D.TIP_SHOW_SOFT_TISSUE_OUTLINE,
                "ResImg3D.TIP_SHOW_SOFT_TISSUE_OUTLINE",
                toggleButton);
		button.setSelected(false);
		m_RendOutlineButton = (JToggleButton) button;
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_RendOutlineButton);
		
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The dialog reports the chosen colour back through this panel's IColorReceiver
				// methods. The button is then deselected, so it acts as a momentary button rather
				// than a toggle.
				ColorChooserDlg colorDlg = new ColorChooserDlg(m_DialogOwner, AbstractUI.this, m_RendColorButton);
				colorDlg.setVisible(true);
				((AbstractButton)e.getSource()).setSelected(false);
			}
		};
		
		button = ButtonFactory.createTbButton(action,
                ResImg3D.loadIcon("i_choose_color.png"), null,
                ResImg3D.loadIcon("i_choose_color_s.png"),
                ResImg3D.TIP_SELECT_SOFT_TISSUE_COLOR, "ResImg3D.TIP_SELECT_SOFT_TISSUE_COLOR",
                toggleButton);
		button.setSelected(false);
		button.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_RendColorButton = (JToggleButton) button;
		
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_RendColorButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_RendererPanel.setSmoothing(((AbstractButton)e.getSource()).isSelected());
			}
		};

		button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon(
                "i_render_smooth.png"), null,
                ResImg3D.loadIcon("i_render_smooth_s.png"), ResImg3D.TIP_SMOOTHING,
                "ResImg3D.TIP_SMOOTHING", toggleButton);

		button.setSelected(m_RendererPanel.getSmoothing());
		m_SmoothingButton = (JToggleButton) button;
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_SmoothingButton);

		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// setSelected fires no action, so every listener of the soft-tissue button is
				// invoked by hand with that button as the source. Its handler then reads
				// isSelected() as false and disables overlay 0 before distance blur is applied.
				m_RendSoftTissueButton.setSelected(false);
				for (ActionListener act : m_RendSoftTissueButton.getActionListeners()) {
					act.actionPerformed(new ActionEvent(m_RendSoftTissueButton, 0, null));
				}
				m_RendererPanel.setDistanceBlur(((AbstractButton)e.getSource()).isSelected());
			}
		};

		button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon(
                "i_distance_blur.png"), null,
                ResImg3D.loadIcon("i_distance_blur_s.png"), ResImg3D.TIP_ENHANCED_DEPTH,
                "ResImg3D.TIP_ENHANCED_DEPTH", toggleButton);
		button.setSelected(m_RendererPanel.getDistanceBlur());
		m_DistanceBlurButton = (JToggleButton) button;
		buttonList.add(m_DistanceBlurButton);
		
		
		// A fresh draw listener replaces any earlier one each time the panel is built.
		drawListener_ = new DummyDrawListener();


		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				boolean issel = ((AbstractButton)e.getSource()).isSelected();
				// The button state is passed through with a second argument of -1.
				setRendPanelPaintingMode(issel, -1);
			}
		};

		button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon(
                "i_roi_erase_32.png"), null,
                ResImg3D.loadIcon("i_roi_erase_32_s.png"), ResImg3D.L_CLEAN_RENDERING,
                "ResImg3D.L_CLEAN_RENDERING", toggleButton);

		button.setSelected(m_RendererPanel.getDistanceBlur());
		m_CleanModeButton = (JToggleButton) button;
		if(!getUIKey().equals("CEPHU"))
			buttonList.add(m_CleanModeButton);
		
		// Anatomic color mode: saves and restores transparency and rendering quality around the toggle
		action = new AbstractAction() {
			
			// Rendering state saved when anatomic mode is switched on and written back when it is
			// switched off.
			int old_transparency;
			int old_rendqual;
			// X-ray overlay state seen on the previous call, used to restore that overlay when
			// anatomic mode is switched off.
			boolean rendXRayOverlayWasSelected = false;
			
			@Override
			public void actionPerformed(ActionEvent e) {
				final AbstractButton source = (AbstractButton)e.getSource();
				if (source.isSelected()) {
					old_transparency = m_VolumeTransparencySlider.getValue();
					
					// Saved before being overwritten so the deselect branch can put it back.
					old_rendqual = m_RendererPanel.m_RayTracingPanel.m_RendQual;
					m_RendererPanel.m_RayTracingPanel.m_RendQual = 2;
					
					m_RendererPanel.getCubeRenderer().m_CalcDepthComponent = true;

					m_VolumeTransparencySlider.setValue(100);
				} else {
					m_VolumeTransparencySlider.setValue(old_transparency);

					m_RendererPanel.m_RayTracingPanel.m_RendQual = old_rendqual;

					m_RendererPanel.getCubeRenderer().m_CalcDepthComponent = false;

				}
				// Colours the models for the current button state, and its boolean result decides
				// whether the toggle stands (see below).
				final boolean ret = AnatomicModelLook.colorModels(m_RendererPanel, 
						m_Controller.getImplantPlanModel(), 
						m_ImageController, 
						m_RendererPanel.getCubeRenderer(),
						source.isSelected());
				// Read before any doClick, so it reflects the state the user left. For example,
				// switching on with X-ray shown clicks X-ray off and records true. Switching off
				// later finds X-ray off with the recorded value true, clicks it back on, and
				// records false.
				final boolean rendXRayOverlaySelected = m_RendXRayOverlayButton.isSelected();
				if(source.isSelected() && rendXRayOverlaySelected){
					m_RendXRayOverlayButton.doClick();
				}
				else if(!source.isSelected() && rendXRayOverlayWasSelected && !rendXRayOverlaySelected){
					m_RendXRayOverlayButton.doClick();
				}
				rendXRayOverlayWasSelected = rendXRayOverlaySelected;
				// If colouring fails while switching on, a click is queued for after this handler
				// returns. It runs this action again on the deselect path, restoring transparency,
				// quality and the X-ray overlay.
				if (!ret && source.isSelected())
					SwingUtilities.invokeLater(()->source.doClick());
			}
		};

		button = ButtonFactory.createTbButton(action, ResImg3D.loadIcon(
                "i_toggle_3Dcolor.png"), null,
                ResImg3D.loadIcon("i_toggle_3Dcolor_S.png"), ResImg3D.L_TOGGLE_3DCOLOR,
                "ResImg3D.I_TOGGLE_3DCOLOR", true);
		m_AnatomicModeButton = (JToggleButton)button;
		// In viewer mode the button exists, so other code can reach it through
		// m_AnatomicModeButton, but it is not shown.
		if(!m_IsViewer)
			buttonList.add(button);
		
		if (!CollectionUtils.isEmpty(additionalButtonList)) {
			buttonList.addAll(additionalButtonList);
		}
	
		// The button list, the section title and the sub-ID from getRenderingToolbarSubID() go to
		// the shared toolbar factory, which builds the toolbar panel.
		JPanel p = RomexisToolBar.createToolBarPanel(ResImg3D.L_3D_RENDERING, buttonList,
                -6, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_EXPLORER,
                getRenderingToolbarSubID(), true, false);

		buttonPanel.add(p);

		buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		// A non-opaque JPanel does not paint its background, so the dark colour set above is not
		// filled and the parent shows through.
		buttonPanel.setOpaque(false);
		return buttonPanel;
	}
	
	/**
	 * @param on
	 * @param isCancel 
	 * @return always false here
	 */
	public boolean archMode(boolean on, boolean isCancel) {
		// Arch mode is not supported at this level: the method always returns false and ignores
		// both arguments.
		return false;
	}
	
	/**
	 * Forwards straight to the renderer panel, which must already be set.
	 */
	protected void enableRestoreR(boolean enable){
		m_RendererPanel.enableRestoreButton(enable);
	}

}
