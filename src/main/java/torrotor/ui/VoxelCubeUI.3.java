/*
 * Builds the 3D volume view's controls and keeps its panel stack in step with the window. Three
 * buttons start OrcaAI segmentation (teeth, bones or nerves), each through its own action. Six
 * orientation toggles work in opposing pairs: each one deselects its partner and calls the
 * controller's mirrorView on one or two axes. Resizing flows from setSizes through
 * componentResized into restorePanels, and m_RestoringNeeded is raised first so the restore is not
 * skipped. openDefaultPanels opens the stacked panels but leaves the tooth, jaw and tracking ones
 * closed, and the current 2D model can be deleted through the controller's view lookup.
 */
package torrotor.ui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.orca_ai.OrcaAI;
import torrotor.res.ResImg3D;
import sellemex.types.CView3d;
import sellemex.types_3d.Model2D;

public class VoxelCubeUI extends AbstractUI implements	IArtefactCtrl,
																ModuleChangeListener,
																SliceChangeListener,
																ActionModeChangeListener {

	/**
	 * Set to true before every restorePanels call made from a resize, so the panel layout is
	 * rebuilt for the new size.
	 */
	private boolean						m_RestoringNeeded			= true;

	private JToggleButton	 			m_ButtonVFront;
	private JToggleButton	 			m_ButtonVBack;

	private JToggleButton	 			m_ButtonVLeft;
	private JToggleButton	 			m_ButtonVRight;

	private JToggleButton	 			m_ButtonVUp;
	private JToggleButton	 			m_ButtonVDown;

	private ActionListener				m_FrontVListener;
	private ActionListener				m_BackVListener;

	private ActionListener				m_RightVListener;
	private ActionListener				m_LeftVListener;

	private ActionListener				m_UpVListener;
	private ActionListener				m_DownVListener;

	private JButton m_orcaAIAlgoCTLaunchButton;
	/**
	 * Panel indices that openDefaultPanels skips; until they are assigned they stay 0, which
	 * collides with the always-opened first panel.
	 */
	private int jawSegmentationFifoIndex_ = 0;
	private int jawTrackingBallFifoIndex_ = 0;
	private int m_ToothSegFifoIndex = 0;

	private JButton m_orcaAIAlgo3DTeethLaunchButton;
	private JButton m_orcaAIAlgo3DBonesLaunchButton;

	int m_CenterPanelWidth = 0;
	int m_CenterPanelHeight = 0;
	
	/**
	 * Each button is registered for usage tracking under the same label as its tooltip, and all
	 * three share one launch group name.
	 */
	private Component createAIPanel() {

		JPanel basePanel = PanelFactory.createEmptyPanel(0);

		AbstractAction action = null;
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				VoxelCubeUI.this.launchOrcaAI(OrcaAI.Type.TEETH);
			}
		};
		
		m_orcaAIAlgo3DTeethLaunchButton = (JButton) ButtonFactory.createButton(
				action,
				ResImg3D.loadIcon("i_ai_segmentation.png"),
				ResImg3D.loadIcon("i_ai_segmentation_s.png"),
				ResImg3D.loadIcon("i_ai_segmentation.png"),
				"AI Tooth Segmentation",
				false,
				"OrcaAI Launch");
		
		UsageTrackingTools.register(m_orcaAIAlgo3DTeethLaunchButton, "AI Tooth Segmentation");
		basePanel.add(m_orcaAIAlgo3DTeethLaunchButton);
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				VoxelCubeUI.this.launchOrcaAI(OrcaAI.Type.BONES);
			}
		};

		m_orcaAIAlgo3DBonesLaunchButton = (JButton) ButtonFactory.createButton(
				action,
				ResImg3D.loadIcon("i_ai_jaw.png"),
				ResImg3D.loadIcon("i_ai_jaw_s.png"),
				ResImg3D.loadIcon("i_ai_jaw.png"),
				"AI Jaw Segmentation",
				false,
				"OrcaAI Launch");
		UsageTrackingTools.register(m_orcaAIAlgo3DBonesLaunchButton, "AI Jaw Segmentation");
		basePanel.add(m_orcaAIAlgo3DBonesLaunchButton);

		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				VoxelCubeUI.this.launchOrcaAI(OrcaAI.Type.NERVES);
			}
		};
		m_orcaAIAlgoCTLaunchButton = (JButton) ButtonFactory.createButton(
				action,
				ResImg3D.loadIcon("i_ai_nerve.png"),
				ResImg3D.loadIcon("i_ai_nerve_s.png"),
				ResImg3D.loadIcon("i_ai_nerve.png"),
				"AI Nerve Segmentation",
				false,
				"OrcaAI Launch");
		UsageTrackingTools.register(m_orcaAIAlgoCTLaunchButton, "AI Nerve Segmentation");
		basePanel.add(m_orcaAIAlgoCTLaunchButton);

		// Because the panel is set non-opaque just below, this background colour is not painted;
		// the panel is centred horizontally where the parent layout honours alignment.
		basePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		basePanel.setAlignmentX(0.5f);
		basePanel.setOpaque(false);
		return basePanel;
	}

	@Override
	public void setSizes() {
		Dimension dim = m_Img3DModule.getMaxSize();
		componentResized(dim);
	}

	/**
	 * Only the height limits the panel FIFO; the width is stored alongside it. The FIFO may not
	 * exist yet on early resize events, hence the null check.
	 */
	public void componentResized(Dimension size) {
		m_CenterPanelWidth = size.width;
		m_CenterPanelHeight = size.height;

		if (null != m_PanelFiFo)
			m_PanelFiFo.setMaxSize(m_CenterPanelHeight);
		m_RestoringNeeded = true;
		restorePanels(false, false);
	}

	int times = 0;
	@Override
	public void openDefaultPanels(){
		// Walks from the last panel down to index 0. If getPanelCount returns 0, max is -1 and
		// nothing opens.
		int max = this.m_PanelFiFo.getPanelCount()-1;
		// opens every panel except the segmentation and tracking ones, the first panel always
		for(int i=max; i>=0; i--){
			// Checked before the skip test so the first panel opens even when a skip index is
			// still 0. Example: with 5 panels, m_ToothSegFifoIndex 3 and the other two 0, panels
			// 4, 2, 1 and 0 are opened.
			if(i==0){
				m_PanelFiFo.open(0);
				continue;
			}
			if(i ==this.m_ToothSegFifoIndex||i==this.jawSegmentationFifoIndex_|| i == this.jawTrackingBallFifoIndex_){
				continue;
			}
			else
				m_PanelFiFo.open(i);
		}
	}

	@Override
	protected JPanel createRendPanel(boolean addRenderer) {


		JPanel basePanel = PanelFactory.createEmptyPanel(0);
        // With addRenderer false the returned panel is empty, so the caller must place
        // m_RendererPanel itself.
        if( addRenderer)
			basePanel.add(m_RendererPanel);

		return (basePanel);
	}
	
	@Override
	protected void updateRenderingPlaneVisibility() {

		// The renderer shows each explorer plane according to its own toggle.
		m_RendererPanel.onShowExplorerPlanes(m_ButtonXPlane.isSelected(),
												m_ButtonYPlane.isSelected(),
												m_ButtonZPlane.isSelected());
		// The combined XYZ toggle is selected only while all three single-plane toggles are
		// selected.
		m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected()
											&& m_ButtonYPlane.isSelected()
											&& m_ButtonZPlane.isSelected());
	}



	/**
	 * The buttons and listeners are only created here; resetViewSwitchButtons attaches the
	 * listeners, so it must run after this method.
	 */
	private void createViewSwitchButtons() {
		m_ButtonVFront = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_front_32.png"),
				ResImg3D.loadIcon("i_skull_front_32_s.png"),
				ResImg3D.loadIcon("i_skull_front_32_h.png"),
				null, "ResOrtho.TIP_VIEW_FRONT", true);
		m_FrontVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Front and back form a pair: choosing one clears the other, and the mirrorView
				// flag on the Y axis tells them apart.
				m_ButtonVBack.setSelected(false);
				m_Controller.mirrorView("Y", true);
			}
		};

		m_ButtonVBack = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_back_32.png"),
				ResImg3D.loadIcon("i_skull_back_32_s.png"),
				ResImg3D.loadIcon("i_skull_back_32_h.png"),
				null, "ResOrtho.TIP_VIEW_BACK", true);
		m_BackVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_ButtonVFront.setSelected(false);
				m_Controller.mirrorView("Y", false);
			}
		};

		m_ButtonVLeft = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_left_32.png"),
				ResImg3D.loadIcon("i_skull_left_32_s.png"),
				ResImg3D.loadIcon("i_skull_left_32_h.png"),
				null, "ResOrtho.TIP_VIEW_LEFT", true);
		m_ButtonVLeft.setAlignmentY(0.0f);
		m_LeftVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Left mirrors two axes (Y and X), while right mirrors only X with the opposite
				// flag.
				m_ButtonVRight.setSelected(false);
				m_Controller.mirrorView("Y", true);
				m_Controller.mirrorView("X", true);
			}
		};

		m_ButtonVRight = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_right_32.png"),
				ResImg3D.loadIcon("i_skull_right_32_s.png"),
				ResImg3D.loadIcon("i_skull_right_32_h.png"),
				null, "ResOrtho.TIP_VIEW_RIGHT", true);
		m_ButtonVRight.setAlignmentY(0.0f);
		m_RightVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_ButtonVLeft.setSelected(false);
				m_Controller.mirrorView("X", false);
			}
		};

		m_ButtonVUp = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_top_32.png"),
				ResImg3D.loadIcon("i_skull_top_32_s.png"),
				ResImg3D.loadIcon("i_skull_top_32_h.png"),
				null, "ResOrtho.TIP_VIEW_TOP", true);
		m_ButtonVUp.setAlignmentY(0.0f);
		m_UpVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_ButtonVDown.setSelected(false);
				m_Controller.mirrorView("Z", true);
			}
		};

		m_ButtonVDown = (JToggleButton) ButtonFactory.createButton(
				ResImg3D.loadIcon("i_skull_bottom_32.png"),
				ResImg3D.loadIcon("i_skull_bottom_32_s.png"),
				ResImg3D.loadIcon("i_skull_bottom_32_h.png"),
				null, "ResOrtho.TIP_VIEW_BOTTOM", true);
		m_ButtonVDown.setAlignmentY(0.0f);
		m_DownVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_ButtonVUp.setSelected(false);
				m_Controller.mirrorView("Z", false);
			}
		};
	}

	private void resetViewSwitchButtons() {

		// Every listener is removed before it is added back, so calling this method more than once
		// leaves each listener registered only once.
		m_ButtonVLeft.removeActionListener(m_LeftVListener);
		m_ButtonVRight.removeActionListener(m_RightVListener);
		m_ButtonVUp.removeActionListener(m_UpVListener);
		m_ButtonVDown.removeActionListener(m_DownVListener);
		m_ButtonVFront.removeActionListener(m_FrontVListener);
		m_ButtonVBack.removeActionListener(m_BackVListener);

		// Default orientation: left, up and front selected, with their opposites cleared.
		m_ButtonVLeft.setSelected(true);
		m_ButtonVRight.setSelected(false);
		m_ButtonVUp.setSelected(true);
		m_ButtonVDown.setSelected(false);
		m_ButtonVFront.setSelected(true);
		m_ButtonVBack.setSelected(false);

		m_ButtonVLeft.addActionListener(m_LeftVListener);
		m_ButtonVRight.addActionListener(m_RightVListener);
		m_ButtonVUp.addActionListener(m_UpVListener);
		m_ButtonVDown.addActionListener(m_DownVListener);
		m_ButtonVFront.addActionListener(m_FrontVListener);
		m_ButtonVBack.addActionListener(m_BackVListener);

	}

	@Override
	public Model2D getCurrentModel2D() {
		return (m_CurrentModel2D);
	}

	@Override
	public void deleteCurrentModel2D() {
		// Deletion happens only for a model whose viewType() is true. The view is looked up by
		// this UI's key and the model's annotation number, and a null model does nothing.
		if ((null != m_CurrentModel2D) && m_CurrentModel2D.viewType()) {
			CView3d view = m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber());
			deleteView(view);
		}
	}
}
