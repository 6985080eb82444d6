/*
 * Lays out a surgery view with a column of up to three slice panels on the left, a 4-pixel gap,
 * and a renderer area on the right. The renderer area shows exactly one of two containers: the one
 * that holds the ray tracer panel, or the alternative one returned by getContainerS.
 * showSlicePanel rebuilds the left column, and resizePanels then sizes each slice panel from the
 * width and height stored on m_UI. After each layout change, the controller's panelResized is
 * queued on the Swing event queue. restorePanels rebuilds both sides together.
 */
package torrotor.surgery;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.panoramic.ScrollPanel;
import torrotor.renderer.RendererPanelRT;

public class SurgeryCenterPanel extends JPanel {

    /**
     * Owning UI; it supplies the panel width and height, the controller, the UI key and the
     * current rendering panel.
     */
    private SurgeryUI m_UI;
    /**
     * Holder inside m_ContainerRight; changeVolumeRenderingPanel and restorePanels empty it and
     * then add exactly one of m_ContainerR or m_ContainerS.
     */
    private JPanel m_ContainerRenderer;
    private JPanel m_ContainerR; // for raytracer panel
    /**
     * Alternative renderer content, hidden until the non-voxel-segment branch selects it; other
     * code can fill it through getContainerS.
     */
    private JPanel m_ContainerS;
    /**
     * Vertical box of slice panels; showSlicePanel always re-adds them in X, Y, Z order, whatever
     * order they were toggled in.
     */
    private JPanel m_ContainerLeft;
    private JPanel m_ContainerRight;
    private JPanel m_CenterPanel;
    /**
     * The three slice panels are fixed at construction; the isXDirVisible family reports whether
     * each one is currently a child of m_ContainerLeft.
     */
    private ScrollPanel m_PanelX;
    private ScrollPanel m_PanelY;
    private ScrollPanel m_PanelZ;

    public SurgeryCenterPanel(SurgeryUI container, ScrollPanel sagittalSlicePanel, ScrollPanel coronalSlicePanel, ScrollPanel axialSlicePanel) {
        setLayout(new BorderLayout());
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        m_UI = container;
        m_PanelX = sagittalSlicePanel;
        m_PanelY = coronalSlicePanel;
        m_PanelZ = axialSlicePanel;

        m_ContainerLeft = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ContainerLeft.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ContainerLeft.setAlignmentY(Component.CENTER_ALIGNMENT);
        m_ContainerLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ContainerLeft.setOpaque(false);

        // Starts empty; the rendering panel is placed in it only by restorePanels.
        m_ContainerR = new JPanel();
        m_ContainerR.setLayout(new BorderLayout());
        m_ContainerR.setBackground(Color.BLACK);
        m_ContainerR.setOpaque(false);

        m_ContainerS = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ContainerS.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ContainerS.setAlignmentY(Component.TOP_ALIGNMENT);
        m_ContainerS.setBackground(Color.BLACK);
        m_ContainerS.setOpaque(false);
        m_ContainerS.setVisible(false);

        m_ContainerRenderer = new JPanel();
        m_ContainerRenderer.setLayout(new BorderLayout());
        m_ContainerRenderer.setBackground(Color.BLACK);
        m_ContainerRenderer.setOpaque(false);

        m_ContainerRight = new JPanel();
        m_ContainerRight.setLayout(new BorderLayout());
        m_ContainerRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ContainerRight.setOpaque(false);
        m_ContainerRight.add(m_ContainerRenderer, BorderLayout.CENTER);

        // Horizontal box holding left column, strut and right side; resizePanels may rebuild it
        // with the left column removed.
        m_CenterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_CenterPanel.setBackground(new Color(30, 30, 30));
        m_CenterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_CenterPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        m_CenterPanel.add(m_ContainerLeft);
        m_CenterPanel.add(Box.createHorizontalStrut(4));
        m_CenterPanel.add(m_ContainerRight);

        add(m_CenterPanel, BorderLayout.CENTER);
    }

    public JPanel getContainerS() {
        return m_ContainerS;
    }

    public void removeRendererPanel(RendererPanelRT rendererPanel) {
        // Only detaches the panel; no revalidate follows, so layout updates on the next
        // revalidation.
        m_ContainerR.remove(rendererPanel);
    }

    protected void resetCursor() {
        // A null cursor makes this component use its parent's cursor.
        setCursor(null);
    }

    public void changeVolumeRenderingPanel(RendererPanelRT rendererPanel, int viewMode) {
        // The rendererPanel argument is only tested and repainted here; it is shown only if
        // restorePanels already placed it in m_ContainerR.
        m_ContainerRenderer.removeAll();

        if (rendererPanel != null && viewMode == RendererPanelRT.SHOW_VOXEL_SEGMENTS) {
            m_ContainerS.setVisible(false);
            m_ContainerR.setVisible(true);
            m_ContainerRenderer.add(m_ContainerR, BorderLayout.CENTER);
            rendererPanel.repaint();
        } else {
            m_ContainerR.setVisible(false);
            m_ContainerS.setVisible(true);
            m_ContainerRenderer.add(m_ContainerS, BorderLayout.CENTER);
        }

        revalidate();
    }

    public Dimension getSizeOfRendererContainer() {
        return m_ContainerRenderer.getSize();
    }

    public void showSlicePanel(String dir, boolean value) {
        // Current membership is captured first because removeAll below clears it.
        Component[] components = m_ContainerLeft.getComponents();

        boolean containsX = false;
        boolean containsY = false;
        boolean containsZ = false;
        for (Component c : components) {
            if (c.equals(m_PanelX)) {
                containsX = true;
            }

            if (c.equals(m_PanelY)) {
                containsY = true;
            }

            if (c.equals(m_PanelZ)) {
                containsZ = true;
            }
        }

        m_ContainerLeft.removeAll();
        // A panel is kept if it is the one being toggled and value is true, or if it is another
        // panel that was already present. Example: Y and Z shown, call with "SX", true gives X, Y,
        // Z. A dir other than the three codes keeps the current set; a null dir throws.
        if ((dir.equals("SX") && value) || (!dir.equals("SX") && containsX)) {
            m_ContainerLeft.add(m_PanelX);
        }

        if ((dir.equals("SY") && value) || (!dir.equals("SY") && containsY)) {
            m_ContainerLeft.add(m_PanelY);
        }

        if ((dir.equals("SZ") && value) || (!dir.equals("SZ") && containsZ)) {
            m_ContainerLeft.add(m_PanelZ);
        }

        resizePanels();
    }

    public int leftPanelCount() {
        return m_ContainerLeft.getComponents().length;
    }

    /**
     * Visible here means being a child of the left column, not Component.isVisible.
     */
    public boolean isXDirVisible() {
        Component[] comp = m_ContainerLeft.getComponents();
        for (Component c : comp) {
            if (c.equals(m_PanelX)) {
                return true;
            }
        }
        return false;
    }

    public boolean isYDirVisible() {
        Component[] comp = m_ContainerLeft.getComponents();
        for (Component c : comp) {
            if (c.equals(m_PanelY)) {
                return true;
            }
        }
        return false;
    }

    public boolean isZDirVisible() {
        Component[] comp = m_ContainerLeft.getComponents();
        for (Component c : comp) {
            if (c.equals(m_PanelZ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sizes the slice panels from the UI's centre-panel size, and removes or re-adds the left
     * column when it becomes empty or non-empty.
     */
    private Dimension resizePanels() {
        int w = m_UI.m_CenterPanelWidth;
        int h = m_UI.m_CenterPanelHeight;
        Component[] components = m_CenterPanel.getComponents();

        boolean containsLeftPanel = false;

        for (Component c : components) {
            if (c.equals(m_ContainerLeft)) {
                containsLeftPanel = true;
            }
        }

        components = m_ContainerLeft.getComponents();
        int panelCount = components.length;

        // With no slice panels, the centre panel is rebuilt with only the right side and pinned to
        // the full w by h.
        if (panelCount == 0 && containsLeftPanel) {
            Dimension d = new Dimension(w, h);
            m_CenterPanel.removeAll();
            m_CenterPanel.setMinimumSize(d);
            m_CenterPanel.setPreferredSize(d);
            m_CenterPanel.setMaximumSize(d);
            m_CenterPanel.add(m_ContainerRight);
        }

        // Re-adding the left column rebuilds the centre panel without the 4-pixel strut.
        if (panelCount > 0 && !containsLeftPanel) {
            m_CenterPanel.removeAll();
            m_CenterPanel.add(m_ContainerLeft);
            m_CenterPanel.add(m_ContainerRight);
        }

        Dimension d_small = null;

        // Integer division happens before multiplying: w = 1003 gives 1003 / 8 = 125, then 125 * 3
        // = 375 wide. Three panels each get a third of both width and height.
        if (panelCount == 1) {
            d_small = new Dimension(w / 8 * 3, h);
        } else if (panelCount == 2) {
            d_small = new Dimension(w / 8 * 3, h / 2);
        } else if (panelCount == 3) {
            d_small = new Dimension(w / 3, h / 3);
        }

        if (d_small != null) {
            for (Component c : components) {
                // The cast requires every child of m_ContainerLeft to be a JPanel.
                JPanel panel = (JPanel) c;
                panel.setMinimumSize(d_small);
                panel.setPreferredSize(d_small);
                panel.setMaximumSize(d_small);
            }
        }

        revalidate();
        // Deferred to the event queue, so the controller and ray tracer update after this call
        // returns.
        SwingUtilities.invokeLater(() -> {
            m_UI.m_Controller.panelResized(m_UI.getUIKey());
            if (m_UI.getRenderingPanel() != null) {
                m_UI.getRenderingPanel().updateRaytracing();
            }
        });
        return m_ContainerRight.getMinimumSize();
    }

    /**
     * Each showSlicePanel call runs resizePanels, so three resize notifications are queued before
     * the right side is rebuilt.
     */
    protected void restorePanels(RendererPanelRT rendererPanelRT, int viewMode, boolean showSagittal, boolean showCoronal, boolean showAxial) {
        showSlicePanel("SX", showSagittal);
        showSlicePanel("SY", showCoronal);
        showSlicePanel("SZ", showAxial);
        m_ContainerRight.removeAll();
        m_ContainerRenderer.removeAll();
        m_ContainerR.removeAll();
        if (m_UI.getRenderingPanel() != null) {
            // The panel added is the one m_UI holds, not the rendererPanelRT argument; if m_UI has
            // none, the right side stays empty.
            m_ContainerR.add(m_UI.getRenderingPanel(), BorderLayout.CENTER);

            if (rendererPanelRT != null && viewMode == RendererPanelRT.SHOW_VOXEL_SEGMENTS) {
                m_ContainerS.setVisible(false);
                m_ContainerR.setVisible(true);
                m_ContainerRenderer.add(m_ContainerR, BorderLayout.CENTER);
                rendererPanelRT.repaint();
            } else {
                m_ContainerR.setVisible(false);
                m_ContainerS.setVisible(true);
                m_ContainerRenderer.add(m_ContainerS, BorderLayout.CENTER);
            }

            // No constraint is given, so BorderLayout places it in CENTER.
            m_ContainerRight.add(m_ContainerRenderer);
        }

        revalidate();
        // The second revalidate runs after the controller has reacted to the resize.
        SwingUtilities.invokeLater(() -> {
            m_UI.m_Controller.panelResized(m_UI.getUIKey());
            revalidate();
        });
    }
}
