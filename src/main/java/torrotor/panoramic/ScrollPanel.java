/*
 * The frame around one slice view of a 3D sub-module: a grid of slice panels (one painter per
 * grid cell, one panel layer per volume) with a scroll bar through the slices of the view, a
 * maximize button and, for the implant cross-sections, the implant centric button. It builds the
 * panel type the module key asks for, registers the panels with the controller, follows the grid,
 * mirror and cross-section modes of its view and keeps the scroll bar on the current slice.
 */
package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.AxialPlanPanel;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.surgery.SegmentSelectionModel;
import torrotor.surgery.SurgerySlicePanel;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.SlicePanel;
import torrotor.ui.SlicePanelPainter;

import cyrerex.LAFConstants;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.types.CBoneSegment;
import sellemex.types_3d.Constant3D;

public class ScrollPanel extends JPanel implements SliceChangeListener, ActionModeChangeListener {

	private static final long serialVersionUID = 1L;

	protected final AbstractUI m_Container;
	protected final ImageController m_ImageController;
	protected final ActionController m_Controller;
	protected final String m_ModuleKey;
	protected final String m_UIKey;

	/** Implant centric cross-sections: the button (cross-section views only) and its state. */
	public JToggleButton m_ImplantCentricButton;
	public boolean m_ImplantCentricMode = false;

	private final JPanel m_GridPanel = new JPanel();
	private final JScrollBar m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
	private final JToggleButton m_MaximizeButton = new JToggleButton();
	/** One painter per grid cell and, per painter, one panel per volume. */
	protected SlicePanelPainter[] m_Painters = new SlicePanelPainter[0];
	protected AbstractSlicePanel[][] m_Panels = new AbstractSlicePanel[0][];
	private int m_PanelCnt = 0;
	private int m_RowCnt = 1;
	private int m_Focus = 0;
	private boolean m_Maximized = false;
	private boolean m_MirrorMode = false;
	private boolean m_FullArcMode = false;
	private boolean m_ArchMirrorMode = false;
	private boolean m_TangentMode = false;
	/** Set while the scroll bar is moved to follow the model, so it sends no slice change. */
	private boolean m_Following = false;
	private SegmentSelectionModel m_SegmentSelectionModel;

	public ScrollPanel(AbstractUI container, ImageController imageController, ActionController controller, String moduleKey) {
		super(new BorderLayout());
		m_Container = container;
		m_ImageController = imageController;
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		m_UIKey = Constant3D.getUIKey(moduleKey);
		setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

		m_GridPanel.setBackground(Color.BLACK);
		m_GridPanel.setOpaque(true);
		add(m_GridPanel, BorderLayout.CENTER);

		m_ScrollBar.setUnitIncrement(1);
		m_ScrollBar.addAdjustmentListener(e -> {
			if (!m_Following) {
				m_Controller.sliceChange(m_ModuleKey, e.getValue(), e.getValueIsAdjusting());
			}
		});
		add(m_ScrollBar, BorderLayout.EAST);
		add(createButtonBar(), BorderLayout.NORTH);

		m_GridPanel.addMouseWheelListener(this::wheelMoved);
		m_GridPanel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (m_GridPanel.getWidth() > 0 && m_GridPanel.getHeight() > 0) {
					m_Controller.regenerate(m_ModuleKey, 0);
				}
			}
		});
		m_Controller.addModeChangeListener(m_UIKey, this);
		setGridSize(1, 1, false);
	}

	/** The row over the grid with the implant centric button (cross-sections) and the maximize button. */
	private JPanel createButtonBar() {
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		bar.setOpaque(false);
		if (Constant3D.keyOfCrossSec(m_ModuleKey) && Constant3D.crossSecModule(m_ModuleKey)) {
			m_ImplantCentricButton = new JToggleButton(ResImg3D.loadIcon("i_implant_centric.png"));
			m_ImplantCentricButton.setSelectedIcon(ResImg3D.loadIcon("i_implant_centric_s.png"));
			m_ImplantCentricButton.setToolTipText(ResImg3D.L_IMPLANT_CENTRIC_VIEW);
			styleButton(m_ImplantCentricButton);
			m_ImplantCentricButton.addActionListener(e -> {
				m_ImplantCentricMode = m_ImplantCentricButton.isSelected();
				onCentricViewMode();
			});
			bar.add(m_ImplantCentricButton);
		} else {
			m_ImplantCentricButton = new JToggleButton();
			m_ImplantCentricButton.setEnabled(false);
		}
		m_MaximizeButton.setIcon(ResImg.loadIcon(ResImg.I_IMAGE_MAXIMIZE_BLACK_16));
		m_MaximizeButton.setSelectedIcon(ResImg.loadIcon(ResImg.I_IMAGE_RESTORE_BLACK_16));
		m_MaximizeButton.setRolloverIcon(ResImg.loadIcon(ResImg.I_IMAGE_MAXIMIZE_BLACK_16_H));
		styleButton(m_MaximizeButton);
		m_MaximizeButton.addActionListener(e -> {
			boolean maximize = !m_Maximized;
			setMaximizeButtonState(maximize);
			m_Controller.maximize(maximize, m_ModuleKey);
		});
		bar.add(m_MaximizeButton);
		return bar;
	}

	private static void styleButton(JToggleButton b) {
		b.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		b.setContentAreaFilled(false);
		b.setFocusable(false);
		b.putClientProperty("CYREREX_PLAIN_BUTTON", true);
	}

	// ------------------------------------------------------------ the grid

	/** @return a panel of this view's type for the volume of orient at the grid position */
	protected AbstractSlicePanel createPanel(CubeOrientation orient, int position) {
		Color c = colorOf(m_ModuleKey);
		// ceph views are plain slice panels (which draw the ceph points and planes): the surgery
		// panel draws the cutting templates of the surgery data, which ceph does not load
		if (Constant3D.keyOfSurgery(m_ModuleKey)) {
			return new SurgerySlicePanel(orient, m_Container, m_Controller, m_ImageController, position, m_ModuleKey, c, true);
		} else if (Constant3D.CA.equals(m_ModuleKey) || Constant3D.CA_CENTRIC.equals(m_ModuleKey)) {
			return new AxialPlanPanel(orient, m_Container, m_ImageController, m_Controller, position, m_ModuleKey, c);
		} else if (Constant3D.PA.equals(m_ModuleKey) || Constant3D.PS.equals(m_ModuleKey) || Constant3D.TA.equals(m_ModuleKey)) {
			return new AxialSlicePanel(orient, m_Container, m_Controller, m_ImageController, position, m_ModuleKey, c);
		} else if (Constant3D.crossSecModule(m_ModuleKey)) {
			return new SectionPanel(orient, m_Container, m_Controller, m_ImageController, position, m_ModuleKey, c);
		}
		return new SlicePanel(orient, m_Container, m_Controller, m_ImageController, position, m_ModuleKey, c, true);
	}

	/** @return the number of volumes the panels of this view show as layers */
	protected int getLayerCount() {
		CubeOrientation[] orients = m_Container.getOrientations();
		boolean layered = Constant3D.keyOfExplorer(m_ModuleKey) || Constant3D.keyOfSuperimpose(m_ModuleKey)
				|| Constant3D.keyOfCompareMain(m_ModuleKey) || Constant3D.keyOfCompareSideBySide(m_ModuleKey) || Constant3D.keyOfSurgery(m_ModuleKey)
				|| Constant3D.keyOfCeph(m_ModuleKey);
		return (layered && orients != null) ? orients.length : 1;
	}

	/** @return the colour of the lines and labels of a view */
	protected static Color colorOf(String key) {
		if (Constant3D.panoramicModule(key)) {
			return CubeOrientation.PANORAMA;
		} else if (Constant3D.axialModule(key)) {
			return CubeOrientation.AXIAL;
		} else if (Constant3D.coronalModule(key)) {
			return CubeOrientation.CORONAL;
		}
		return CubeOrientation.SAGITTAL;
	}

	/**
	 * Shows cols x rows panels (the focus in the middle); with notify the slice model of the view
	 * learns the new grid and the panels are made.
	 */
	public void setGridSize(int cols, int rows, boolean notify) {
		cols = Math.max(1, cols);
		rows = Math.max(1, rows);
		int cnt = cols * rows;
		if (cnt != m_PanelCnt || rows != m_RowCnt) {
			buildGrid(cols, rows);
		}
		if (notify) {
			m_Controller.gridSizeChanged(m_PanelCnt, m_RowCnt, m_Focus, false, m_ModuleKey);
			m_Controller.regenerate(m_ModuleKey, 0);
		}
	}

	private void buildGrid(int cols, int rows) {
		for (AbstractSlicePanel[] layers : m_Panels) {
			for (AbstractSlicePanel p : layers) {
				m_Controller.removeAnnotationChangeListener(m_UIKey, p);
				m_Controller.removeSliceChangeListener(m_UIKey, p);
				m_Controller.removeModeChangeListener(m_UIKey, p);
				m_Controller.removeModelChangeListener(p);
			}
		}
		m_GridPanel.removeAll();
		m_PanelCnt = cols * rows;
		m_RowCnt = rows;
		m_Focus = (m_PanelCnt - 1) / 2;
		CubeOrientation[] orients = m_Container.getOrientations();
		int layerCnt = getLayerCount();
		m_Painters = new SlicePanelPainter[m_PanelCnt];
		m_Panels = new AbstractSlicePanel[m_PanelCnt][];
		m_GridPanel.setLayout(new GridLayout(rows, cols, 2, 2));
		for (int i = 0; i < m_PanelCnt; i++) {
			AbstractSlicePanel[] layers = new AbstractSlicePanel[layerCnt];
			for (int c = 0; c < layerCnt; c++) {
				layers[c] = createPanel(orients[c], i - m_Focus);
				layers[c].setCubeId(c);
				layers[c].invalidateImage();
				m_Controller.addListeningPanel(m_UIKey, layers[c]);
				if (m_SegmentSelectionModel != null && layers[c] instanceof SurgerySlicePanel) {
					((SurgerySlicePanel) layers[c]).setSegmentSelectionModel(m_SegmentSelectionModel);
				}
			}
			m_Panels[i] = layers;
			m_Painters[i] = new SlicePanelPainter(layers);
			m_Painters[i].setPreferredSize(new Dimension(10, 10));
			m_GridPanel.add(m_Painters[i]);
		}
		m_GridPanel.revalidate();
		m_GridPanel.repaint();
		updateScrollBar();
	}

	/** Lets go of the kept images of all panels; they are made again when next shown. */
	public void resetImageCaches() {
		for (AbstractSlicePanel[] layers : m_Panels) {
			for (AbstractSlicePanel p : layers) {
				p.invalidateImage();
			}
		}
		repaint();
	}

	public String getModuleKey() {
		return m_ModuleKey;
	}

	public int getPanelCnt() {
		return m_PanelCnt;
	}

	public int getRowCnt() {
		return m_RowCnt;
	}

	/** @return the focused panel of the grid (first volume) */
	public AbstractSlicePanel getPanel() {
		return m_Panels[m_Focus][0];
	}

	/** @return the panels of the grid (first volume), row by row */
	public AbstractSlicePanel[] getVisiblePanels() {
		AbstractSlicePanel[] panels = new AbstractSlicePanel[m_Panels.length];
		for (int i = 0; i < panels.length; i++) {
			panels[i] = m_Panels[i][0];
		}
		return panels;
	}

	/** @return the positions of the panels relative to the focused one, row by row */
	public ArrayList<Integer> getVisiblePanelPositions() {
		ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < m_PanelCnt; i++) {
			positions.add(i - m_Focus);
		}
		return positions;
	}

	/** @return the current slice of the view (fractional for the cross-sections) */
	public double getDSlice() {
		return m_Controller.getCurrentSlice(m_ModuleKey);
	}

	public int getSlice() {
		return (int) Math.round(getDSlice());
	}

	// ------------------------------------------------------------ modes

	public boolean getMirrorMode() {
		return m_MirrorMode;
	}

	public boolean getFullArcMode() {
		return m_FullArcMode;
	}

	public boolean getArchMirrorMode() {
		return m_ArchMirrorMode;
	}

	public boolean getTangentMode() {
		return m_TangentMode;
	}

	public boolean getImplantCentricMode() {
		return m_ImplantCentricMode;
	}

	/**
	 * Switches the implant centric cross-sections to m_ImplantCentricMode; when no implant or
	 * segmented tooth can be centred on, the mode goes back off.
	 */
	public void onCentricViewMode() {
		boolean on = m_Controller.setCentricViewMode(m_UIKey, m_ImplantCentricMode, true);
		if (m_ImplantCentricMode && !on) {
			m_ImplantCentricMode = false;
		} else if (on) {
			m_Controller.setOrientationAccordingToCurrentOverlayModel(m_UIKey, true);
		}
		m_ImplantCentricButton.setSelected(m_ImplantCentricMode);
	}

	public boolean isMaximized() {
		return m_Maximized;
	}

	public void setMaximizeButtonState(boolean maximized) {
		m_Maximized = maximized;
		m_MaximizeButton.setSelected(maximized);
	}

	/** Back to the normal size after the container was laid out again. */
	public void restore() {
		setMaximizeButtonState(false);
		revalidate();
		repaint();
	}

	public void setScrollBarVisible(boolean visible) {
		m_ScrollBar.setVisible(visible);
		revalidate();
	}

	// ------------------------------------------------------------ surgery segments

	/** Lets the surgery panels of the view follow the changes of the bone segment. */
	public void addPanelToSegmentChangeListener(CBoneSegment segment) {
		for (AbstractSlicePanel[] layers : m_Panels) {
			for (AbstractSlicePanel p : layers) {
				if (p instanceof ISegmentChangeListener) {
					segment.addListenerPanel((ISegmentChangeListener) p);
				}
			}
		}
	}

	public void setSegmentSelectionModel(SegmentSelectionModel model) {
		m_SegmentSelectionModel = model;
		for (AbstractSlicePanel[] layers : m_Panels) {
			for (AbstractSlicePanel p : layers) {
				if (p instanceof SurgerySlicePanel) {
					((SurgerySlicePanel) p).setSegmentSelectionModel(model);
				}
			}
		}
	}

	// ------------------------------------------------------------ events

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		String key = event.getModuleKey();
		boolean on = event.on();
		switch (event.getID()) {
		case 84:
			if (m_ModuleKey.equals(key) && event.getObjectValue() instanceof int[]) {
				int[] size = (int[]) event.getObjectValue();
				setGridSize(size[0], size[1], true);
			}
			break;
		case 28:
			if (m_ModuleKey.equals(key)) {
				m_MirrorMode = on;
			}
			break;
		case 37:
		case 46:
			if (m_ModuleKey.equals(key)) {
				setMaximizeButtonState(event.getID() == 37);
			}
			break;
		case 57:
			m_FullArcMode = on;
			break;
		case 71:
			m_ArchMirrorMode = on;
			break;
		case 94:
			m_TangentMode = on;
			break;
		case 93:
			if (Constant3D.crossSecModule(m_ModuleKey)) {
				m_ImplantCentricMode = on;
				m_ImplantCentricButton.setSelected(on);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();
		String key = event.getKey();
		boolean mine = (id == 2 || id == 29 || id == 11) ? m_ModuleKey.equals(key)
				: (id == 1) ? Constant3D.crossSecModule(m_ModuleKey)
						: (id == 0 || id == 5) ? Constant3D.panoramicModule(m_ModuleKey) : (id == 18 || id == 27 || id == 4 || id == 17);
		if (mine) {
			updateScrollBar();
		}
	}

	/** Moves the scroll bar to the current slice of the view within its data range. */
	private void updateScrollBar() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::updateScrollBar);
			return;
		}
		int max;
		int value;
		try {
			max = (int) m_Controller.getDataRange(m_ModuleKey);
			value = getSlice();
		} catch (RuntimeException e) {
			return;
		}
		m_Following = true;
		try {
			m_ScrollBar.setValues(Math.max(0, Math.min(value, max)), 1, 0, Math.max(1, max + 1));
		} finally {
			m_Following = false;
		}
	}

	/** The wheel steps through the slices, one grid distance per notch. */
	private void wheelMoved(MouseWheelEvent e) {
		if (e.isControlDown()) {
			AbstractSlicePanel p = getPanel();
			p.zoom(e.getWheelRotation() < 0, false);
			return;
		}
		double step = 1;
		if (m_PanelCnt > 1) {
			double distance = m_Controller.getDistance(m_ModuleKey) / Math.max(m_ImageController.getPixelSizeMM(), 1e-6);
			step = Math.max(1, Math.round(distance));
		}
		double slice = getDSlice() + e.getWheelRotation() * step;
		int max = (int) m_Controller.getDataRange(m_ModuleKey);
		m_Controller.sliceChange(m_ModuleKey, Math.max(0, Math.min(slice, max)), false);
	}
}
