/*
 * Lays out three slice panels (X, Y, Z as given: sagittal, coronal, axial) and a renderer
 * container inside a horizontal center panel made of a left column and a right column. In the 2x2
 * layout, Y and Z sit on the left and X plus the renderer sit on the right, each at quarter size.
 * In the maximize-rendering layout, only the shown slices stack on the left and the renderer fills
 * the right. Which panels currently sit in which column is the state that the visibility queries
 * and resizePanels read. Every rearrangement ends in resizePanels, which sizes from CephUI's
 * center width and height, revalidates, then notifies the controller and refreshes ray tracing.
 */
package torrotor.ceph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.RendererPanelRT;

public class CephCenterPanel extends JPanel {

	private CephUI m_UI;

	private JPanel m_ContainerRenderer;
	
	private JPanel m_ContainerLeft;
	private JPanel m_ContainerRight;
	
	private JPanel m_CenterPanel;

	private ScrollPanel m_PanelX;
	private ScrollPanel m_PanelY;
	private ScrollPanel m_PanelZ;
	
	public static int LAYOUT_2X2 = 0;
	public static int LAYOUT_MAXIMIZE_RENDERING = 1;
	/**
	 * The constructor builds the maximize-rendering arrangement but with an empty left column, so
	 * no slice shows until setLayout, showSlicePanel or restorePanels adds one.
	 */
	private int currentLayout_ = LAYOUT_MAXIMIZE_RENDERING;
	
	public CephCenterPanel(CephUI container, ScrollPanel sagittalSlicePanel, 
						  ScrollPanel coronalSlicePanel, ScrollPanel axialSlicePanel) {
		
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentY(Component.TOP_ALIGNMENT);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		m_UI = container;
		
		// Set Panels with imported slice data
		m_PanelX = sagittalSlicePanel;
		m_PanelY = coronalSlicePanel;
		m_PanelZ = axialSlicePanel;
		
		// Set containing Panels for arrangement
		m_ContainerLeft = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);		
		m_ContainerLeft.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ContainerLeft.setAlignmentY(Component.TOP_ALIGNMENT);
		m_ContainerLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ContainerLeft.setOpaque(false);
		
		m_ContainerRenderer = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);		
		m_ContainerRenderer.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ContainerRenderer.setAlignmentY(Component.TOP_ALIGNMENT);
		m_ContainerRenderer.setBackground(Color.BLACK);
		m_ContainerRenderer.setOpaque(false);
		
		m_ContainerRight = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);		
		m_ContainerRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ContainerRight.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ContainerRight.setAlignmentY(Component.TOP_ALIGNMENT);
		m_ContainerRight.setOpaque(false);
		m_ContainerRight.add(m_ContainerRenderer);

		m_CenterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_CenterPanel.setBackground(new Color(30, 30, 30));
		m_CenterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CenterPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_CenterPanel.add(m_ContainerLeft);
		m_CenterPanel.add(m_ContainerRight);
		
		add(m_CenterPanel);
	}

	public JPanel getContainerRenderer() {
		return m_ContainerRenderer;
	}
	
	/**
	 * Neither method revalidates; the caller must trigger layout afterwards.
	 */
	public void removeRendererPanel(RendererPanelRT rendererPanel) {
		m_ContainerRenderer.remove(rendererPanel);
	}
	
	public void addRendererPanel(RendererPanelRT rendererPanel) {
		m_ContainerRenderer.add(rendererPanel);
	}
	
	protected void resetCursor() {
		// A null cursor makes Swing show the parent's cursor here.
		setCursor(null);
	}

	public void setLayout(int layout, boolean showX, boolean showY, boolean showZ) {
		
		// Visibility is applied on every call, but columns are rebuilt only when the layout id
		// changes. Calling again with the same layout and different flags hides or shows panels
		// without re-adding them or resizing.
		m_PanelX.setVisible(showX);
		m_PanelY.setVisible(showY);
		m_PanelZ.setVisible(showZ);

		if (layout == currentLayout_)
			return;

		currentLayout_ = layout;
		
		if (currentLayout_ == LAYOUT_2X2)
			set2x2Layout();
		else
			setMaximizeRenderingLayout(showX, showY, showZ);
	}
	
	private void set2x2Layout() {
		
		// The 2x2 arrangement ignores the show flags. The center panel is rebuilt because the
		// maximize layout may have dropped the left column from it.
		m_ContainerLeft.removeAll();
		m_ContainerRight.removeAll();

		m_ContainerLeft.add(m_PanelY);
		m_ContainerLeft.add(m_PanelZ);

		m_ContainerRight.add(m_PanelX);
		m_ContainerRight.add(m_ContainerRenderer);

		m_CenterPanel.removeAll();
		m_CenterPanel.add(m_ContainerLeft);
		m_CenterPanel.add(m_ContainerRight);

		resizePanels();
	}
	
	private void setMaximizeRenderingLayout(boolean showX, boolean showY, boolean showZ) {
		
		// Shown slices are added in X, Y, Z order. The center panel is left alone here;
		// resizePanels drops or re-adds the left column depending on how many slices it holds.
		m_ContainerLeft.removeAll();
		m_ContainerRight.removeAll();
		if (showX)
			m_ContainerLeft.add(m_PanelX);
		if (showY)
			m_ContainerLeft.add(m_PanelY);
		if (showZ)
			m_ContainerLeft.add(m_PanelZ);

		m_ContainerRight.add(m_ContainerRenderer);
		
		resizePanels();
	}
	
	public void showSlicePanel(String dir, boolean value) {
		
		// Membership is recorded before removeAll so that the other two directions keep their
		// state; only the direction named by dir follows value. Example: left holds X and Z, and
		// showSlicePanel("CEPHY", true) yields X, Y, Z. A false value removes the panel from the
		// column without calling setVisible(false).
		Component[] components = m_ContainerLeft.getComponents();

		boolean containsX = false;
		boolean containsY = false;
		boolean containsZ = false;
		for(Component c :components) {
			if(c.equals(m_PanelX)) {
				containsX = true;
			}
			if(c.equals(m_PanelY)) {
				containsY = true;
			}
			if(c.equals(m_PanelZ)) {
				containsZ = true;
			}
		}
		m_ContainerLeft.removeAll();
		
		if((dir.equals("CEPHX") && value) ||
		(!dir.equals("CEPHX") && containsX)) {
			m_ContainerLeft.add(m_PanelX);
			m_PanelX.setVisible(true);
		}
		
		if((dir.equals("CEPHY") && value ) || (
		!dir.equals("CEPHY") && containsY)) {
			m_ContainerLeft.add(m_PanelY);
			m_PanelY.setVisible(true);
		}
		
		if((dir.equals("CEPHZ") && value) ||
		(!dir.equals("CEPHZ") && containsZ)){
			m_ContainerLeft.add(m_PanelZ);
			m_PanelZ.setVisible(true);
		}
		
		resizePanels();
	}
	
	public int leftPanelCount() {
		return m_ContainerLeft.getComponents().length;
	}
	
	public boolean isXDirVisible() {
		Component[] comp = m_ContainerLeft.getComponents();
		for(Component c : comp) {
			if(c.equals(m_PanelX)) {
				return true;
			}
		}
		// X is also searched on the right, because the 2x2 layout puts it there. Y and Z are only
		// ever placed in the left column.
		comp = m_ContainerRight.getComponents();
		for(Component c : comp) {
			if(c.equals(m_PanelX)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isYDirVisible() {
		Component[] comp = m_ContainerLeft.getComponents();
		for(Component c : comp) {
			if(c.equals(m_PanelY)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isZDirVisible() {
		Component[] comp = m_ContainerLeft.getComponents();
		for(Component c : comp) {
			if(c.equals(m_PanelZ)) {
				return true;
			}
		}
		return false;
	}
	
	private Dimension resizePanels() {

		int w = m_UI.m_CenterPanelWidth;
		int h = m_UI.m_CenterPanelHeight;

		if (currentLayout_ == LAYOUT_2X2) {
			// Example: w=1000 and h=800 give 500×800 columns and 500×400 cells.
			Dimension d_half = new Dimension(w/2, h);
			Dimension d_quart = new Dimension(w/2, h/2);
			
			m_ContainerRight.setPreferredSize(d_half);
			m_ContainerRenderer.setPreferredSize(d_quart);
			m_ContainerLeft.setPreferredSize(d_half);
			m_PanelX.setPreferredSize(d_quart);
			m_PanelY.setPreferredSize(d_quart);
			m_PanelZ.setPreferredSize(d_quart);
		}
		
		else {
			
			// An empty left column is removed so the renderer takes the full width, and it is put
			// back once it holds panels again.
			Component[] components = m_CenterPanel.getComponents();
			boolean containsLeftPanel = false;
			for(Component c :components) {
				if(c.equals(m_ContainerLeft)) {
					containsLeftPanel = true;
				}
			}
			
			components = m_ContainerLeft.getComponents();
			int panelCount = components.length;
			
			if(panelCount == 0 && containsLeftPanel) {
				Dimension d = new Dimension(w, h);
				m_CenterPanel.removeAll();
				m_CenterPanel.setPreferredSize(d);
				setRightPanelSize(d);
				m_CenterPanel.add(m_ContainerRight);
			}
			if(panelCount > 0 && !containsLeftPanel) {
				m_CenterPanel.removeAll();
				m_CenterPanel.add(m_ContainerLeft);
				m_CenterPanel.add(m_ContainerRight);
			}
			
			if (panelCount == 1) {
				// Integer division truncates before multiplying. Example: w=1000 gives 125*5=625
				// for the right and 375 for the left; with three panels, w/3*2 gives 666 and 333,
				// with each slice h/3 tall.
				Dimension d = new Dimension(w/8*5, h);
				Dimension d_left = new Dimension(w/8*3, h);
				setRightPanelSize(d);
				m_ContainerLeft.setPreferredSize(d_left);
				
				for(Component c : components) {
					JPanel panel = (JPanel)c;
					panel.setPreferredSize(d_left);
				}
				
			}
			else if (panelCount == 2) {
				Dimension d = new Dimension(w/8*5, h);
				Dimension d_left = new Dimension(w/8*3, h);
				Dimension d_small = new Dimension(w/8*3, h/2);
				setRightPanelSize(d);
				m_ContainerLeft.setPreferredSize(d_left);
				
				for(Component c : components) {
					JPanel panel = (JPanel)c;
					panel.setPreferredSize(d_small);
				}
				
			}
			else if (panelCount == 3) {
				Dimension d = new Dimension(w/3*2, h);
				Dimension d_left = new Dimension(w/3, h);
				Dimension d_small = new Dimension(w/3, h/3);
				setRightPanelSize(d);
				m_ContainerLeft.setPreferredSize(d_left);
				
				for(Component c : components) {
					JPanel panel = (JPanel)c;
					panel.setPreferredSize(d_small);
				}
			}
		}
		revalidate();
		
		// Deferred with invokeLater, so the controller notification and the ray-tracing refresh
		// run after the current event instead of in the middle of this rearrangement.
		SwingUtilities.invokeLater(() -> {
			m_UI.m_Controller.panelResized(m_UI.getUIKey());
			if (m_UI.getRenderingPanel() != null) {
				m_UI.getRenderingPanel().updateRaytracing();
			}
		});
			
		// Returns the right column's minimum size; the callers in this class ignore the value.
		return m_ContainerRight.getMinimumSize();
	}
	
	private void setRightPanelSize(Dimension d) {
		m_ContainerRight.setPreferredSize(d);
		m_ContainerRenderer.setPreferredSize(d);
	}
	
	protected void restorePanels(RendererPanelRT rendererPanelRT, boolean showSagittal, boolean showCoronal, boolean showAxial) {
		// In 2x2, a null renderer leaves the right column empty, so X is not added back either.
		// This branch does not resize.
		if (currentLayout_ == LAYOUT_2X2) {
			m_ContainerLeft.removeAll();
			m_ContainerRight.removeAll();
			m_ContainerRenderer.removeAll();
			m_ContainerLeft.add(m_PanelY);
			m_ContainerLeft.add(m_PanelZ);
			if (rendererPanelRT != null) {
				m_ContainerRenderer.add(rendererPanelRT);
				m_ContainerRenderer.setVisible(true);
				m_ContainerRight.add(m_PanelX);
				m_ContainerRight.add(m_ContainerRenderer);
				rendererPanelRT.repaint();
			}
		} else {			
			// Each call reads the current left column, so the three calls together leave exactly
			// the flagged slices. Each call also resizes before the right column below is rebuilt.
			showSlicePanel("CEPHX", showSagittal);
			showSlicePanel("CEPHY", showCoronal);
			showSlicePanel("CEPHZ", showAxial);
			m_ContainerRight.removeAll();
			m_ContainerRenderer.removeAll();
			if (rendererPanelRT != null) {
				m_ContainerRenderer.add(rendererPanelRT);
				m_ContainerRenderer.setVisible(true);
				m_ContainerRight.add(m_ContainerRenderer);
				rendererPanelRT.repaint();
			}			
		}
		revalidate();
		
		// The controller is notified later and then layout is requested again, so sizes it changes
		// are picked up.
		SwingUtilities.invokeLater(() -> {
			m_UI.m_Controller.panelResized(m_UI.getUIKey());
			revalidate();
		});
	}
}
