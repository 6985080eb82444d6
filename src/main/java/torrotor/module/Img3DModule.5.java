/*
 * Builds the 3D imaging module panel: a horizontal toolbar assembled from six button lists, lazily
 * created surface scan and jaw tracking tool panels added as cards to the main panel, an optional
 * radiology dialog, and a switch between the normal layout and a full-screen layout. The image
 * controller is shared state, because the radiology controller, the surface scan UI and the jaw
 * tracking UI each register on it as image change listeners, so it must exist before those
 * creation methods run. The full-screen switch removes the left side and the tool panel and adds
 * the renderer beside a scrollable tool panel. Switching back reverses this and relies on the
 * scroll pane created by an earlier call with true.
 */
package torrotor.module;
import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.RadiologyDlg;

import cyrerex.LAFConstants;
import cyrerex.RomexisSplitPaneUI;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.IImageLoadListener;

public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle {

	public IRxApplication m_App;

	public SurfaceScanUI m_SurfaceScanUI;

	public JPanel m_ToolPanel;

	public MyCardLayout m_MainCardLayout;

	public ImageController m_ImageController;

	protected RendererPanelRT m_RendererPanel;

	JPanel m_ToolbarAndBufferContainer;

	public JPanel m_ToolBarPanel;

	private RadiologyDlg m_RadiologyDlg;

	private RadiologyCtrl3d m_RadiologyCtrl;

	ActionController m_ActionController;

	public JawTrackingUI m_JawTrackingUI;

	private JawTrackingController m_JawTrackingController;

	private SurfaceController m_SurfaceController;

	/**
	 * Each list feeds one toolbar group in createToolBar, in the order import, capture, view,
	 * image, output, export.
	 */
	protected LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_ExportButtons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
	protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<>();

	/**
	 * Creates nothing when the feature is unlicensed, which leaves m_RadiologyDlg and
	 * m_RadiologyCtrl null. m_ImageController must already be set, because the controller is built
	 * from it and then registered on it.
	 */
	protected void create3dRadiologyModule() {

		// 125 is the licence feature index of 3D radiology
		boolean RomexisRadiology = m_App.isFeatureLicensed(125);

		if (!RomexisRadiology) {
			return;
		}

		m_RadiologyDlg = new RadiologyDlg(m_App.getMainFrame(), this, m_App);
		m_RadiologyCtrl = new RadiologyCtrl3d(m_ImageController, m_RadiologyDlg.getPanel());
		m_ImageController.addImageChangeListener(m_RadiologyCtrl);

	}

	/**
	 * Initialize the Surface Scan tool panel and add it as a card.
	 */
	private void initSurfaceScanPanel() {
		try {
			// Because of the null check, a repeated call neither builds a second UI nor registers
			// a second listener, yet the done flag is still set.
			if (m_SurfaceScanUI == null) {
				m_SurfaceScanUI = new SurfaceScanUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this,
						m_ImageController, m_SurfaceController, m_ActionController);
				addModuleChangeListener(m_SurfaceScanUI);
				m_ImageController.addImageChangeListener(m_SurfaceScanUI);

				// The card named "S" is added only once the card layout exists.
				if (m_MainCardLayout != null) {
					this.m_MainPanel.add(m_SurfaceScanUI, "S");
				}
			}
			// Reached only when nothing threw, so a failed construction leaves the flag false.
			m_SurfaceScanInitDone = true;
		} catch (Exception e) {
			RxLogWriter.LOG.info("Img3DModule: failed to init SurfaceScanPanel: " + e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Initialize the Jaw Tracking tool panel and add it as a card.
	 */
	private void initJawTrackingPanel() {
		try {
			if (m_JawTrackingUI == null) {
				// The static flag is raised only for the duration of the constructor, so split
				// panes created during construction see it and later ones do not.
				RomexisSplitPaneUI.m_Black = true;
				m_JawTrackingUI = new JawTrackingUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this,
						m_ImageController, m_ActionController, m_JawTrackingController);
				RomexisSplitPaneUI.m_Black = false;
				addModuleChangeListener(m_JawTrackingUI);
				// Module-level image change forwarding (same pattern as SurfaceScanUI).
				m_ImageController.addImageChangeListener(m_JawTrackingUI);

				if (m_MainCardLayout != null) {
					this.m_MainPanel.add(m_JawTrackingUI, "J");
				}
			}
			// Set whether the UI was built now or already existed.
			m_JawTrackingInitDone = true;

			// Defer initialize() and openDefaultPanels() to the EDT.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					m_JawTrackingUI.initialize();
					m_JawTrackingUI.openDefaultPanels();
				}
			});
		} catch (Exception e) {
			RxLogWriter.LOG.info("Img3DModule: failed to init JawTrackingPanel: " + e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
	}

	JPanel m_LeftSide;

	/**
	 * createButtons runs first so that the six lists are filled before the groups are built from
	 * them. Within each pair, groups are separated by 48-pixel spacers, and glue between the pairs
	 * spreads them across the bar.
	 */
	protected void createToolBar() {
		createButtons();

		ResBase.loadIcon("i_rounded_corner.png");
		ResBase.loadIcon("i_rounded_corner_right.png");

		m_ToolBarPanel = new JPanel();

		JPanel buttons = PanelFactory.createEmptyPanel(0);
		buttons.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);

		Border empty = BorderFactory.createEmptyBorder(0, 1, 4, 1);

		Border rounded = RoundedBorder.createRoundedBorder(8, 1f, LAFConstants.GREY4, LAFConstants.grey7,
				LAFConstants.grey7);

		// The empty border sits outside the rounded one and adds a margin of 1 pixel at the sides
		// and 4 at the bottom.
		buttons.setBorder(BorderFactory.createCompoundBorder(empty, rounded));

		m_ToolBarPanel.add(buttons);

		m_ToolBarPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

		m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.Y_AXIS));

		m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		// create module toolbar
		RomexisToolBar.registerMainToolBar(buttons, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				ResBase.L_TOOLBAR_3DIMAGING_HORIZONTAL);

		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT, m_InputButtons, 0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S1,
				true, false));

		buttons.add(LayoutTools.createHorizontalSpacer(48));

		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G5, m_CaptureButtons, 0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S2,
				true, false));

		buttons.add(Box.createHorizontalGlue());

		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1, m_ViewButtons, 0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S3,
				true, false));

		buttons.add(LayoutTools.createHorizontalSpacer(48));

		buttons.add(RomexisToolBar.createToolBarPanel(ResImg3D.L_TOOLBAR_IMAGE, m_ImageButtons, 0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S4,
				true, false));

		buttons.add(Box.createHorizontalGlue());

		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3, m_OutputButtons, 0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S5,
				true, false));

		buttons.add(LayoutTools.createHorizontalSpacer(48));

		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G6, m_ExportButtons, 0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S6,
				true, false));

	}

	JScrollPane m_FullScreenToolPanel;

	public void switchToFullScreenWorkMode(boolean mode, JPanel contentPanel) {

		if (mode) {

			// The height is read before the container is hidden so that the renderer can take over
			// the freed space. For example, a main panel of 800x600 with a 60-pixel toolbar gives
			// the renderer 800x660.
			int h = m_ToolbarAndBufferContainer.getHeight();

			m_ToolbarAndBufferContainer.setVisible(false);
			remove(m_ToolPanel);
			remove(m_LeftSide);

			m_FullScreenToolPanel = new JScrollPane(contentPanel);

			m_FullScreenToolPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			m_FullScreenToolPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			// Zero preferred sizes give the scroll bars no visible thickness, while scrolling by
			// wheel or viewport still works.
			m_FullScreenToolPanel.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
			m_FullScreenToolPanel.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));

			m_FullScreenToolPanel.getHorizontalScrollBar().setUnitIncrement(16);

			m_FullScreenToolPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			m_FullScreenToolPanel.getViewport().setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
			// Width is capped at the control panel width plus 6, and the 9999 height leaves the
			// height effectively unbounded.
			m_FullScreenToolPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth + 6, 9999));

			Dimension d = m_MainPanel.getSize();
			d.height += h;

			// Setting minimum, maximum and preferred to the same size pins the renderer, so the
			// layout cannot shrink or stretch it.
			m_RendererPanel.setMinimumSize(d);
			m_RendererPanel.setMaximumSize(d);
			m_RendererPanel.setPreferredSize(d);

			m_RendererPanel.setVisible(true);
			add(m_RendererPanel);
			add(m_FullScreenToolPanel);

			PanelFactory.setDockedLookAndFeel(this);
			revalidate();
		} else {

			m_ToolbarAndBufferContainer.setVisible(true);

			// This detaches the content panel from the kept scroll pane before the pane is
			// removed.
			m_FullScreenToolPanel.setViewportView(null);

			// Null restores the sizes the component computes itself, which undoes the pinning from
			// full-screen mode.
			m_RendererPanel.setMinimumSize(null);
			m_RendererPanel.setMaximumSize(null);
			m_RendererPanel.setPreferredSize(null);

			remove(m_RendererPanel);
			remove(m_FullScreenToolPanel);

			add(m_LeftSide);
			add(m_ToolPanel);

			revalidate();
			// The repaint is queued on the event thread so that it runs after the revalidation has
			// been processed.
			SwingUtilities.invokeLater(() -> repaint());
		}
	}

	/**
	 * Parent of the "S" and "J" cards added by the init methods.
	 */
	private JPanel m_MainPanel;

	/**
	 * Each flag becomes true only after its init method completes without an exception.
	 */
	public boolean m_SurfaceScanInitDone = false;
	public boolean m_JawTrackingInitDone = false;

}
