/*
 * Manages a set of collapsible panels, each registered with a title label and a filler component,
 * and tracks which panels are open and which are closed. open and close show a panel or its
 * filler, swap the arrow icon on its label, and update the m_Opened and m_Closed lists. They then
 * notify listeners with the height left after subtracting closed panels, m_MaxSize minus
 * getClosedSize. getLabelPanel builds the title bars whose arrow label addElement looks up, and
 * the size getters let callers divide m_MaxSize between fixed and resizable panels. Every lookup
 * uses the FiFoInfo index value, never the list position.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.res.ui.ResUI;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

public class PanelFiFo {

    /**
     * Arrow icons loaded once and shared by all instances; the boolean argument chooses the dark
     * variant, and close/open switch labels between the down and up icons.
     */
    public static ImageIcon m_DownIcon
            = ResUI.loadImageIcon("i_arrow_down_primary.png", false);
    public static ImageIcon m_DownIconDark
            = ResUI.loadImageIcon("i_arrow_down_primary.png", true);
    public static ImageIcon m_DownIconS
            = ResUI.loadImageIcon("i_arrow_down_selected.png", false);
    public static ImageIcon m_DownIconDarkS
            = ResUI.loadImageIcon("i_arrow_down_selected.png", true);
    public static ImageIcon m_UpIcon
            = ResUI.loadImageIcon("i_arrow_up_primary.png", false);
    public static ImageIcon m_UpIconDark
            = ResUI.loadImageIcon("i_arrow_up_primary.png", true);
    public static ImageIcon m_UpIconS
            = ResUI.loadImageIcon("i_arrow_up_selected.png", false);
    public static ImageIcon m_UpIconDarkS
            = ResUI.loadImageIcon("i_arrow_up_selected.png", true);

    /**
     * Builds a transparent spacer shown in place of a closed panel; it always holds an 18-pixel
     * vertical strut.
     */
    public static JPanel createFillerPanel(int strutAmount) {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.add(Box.createVerticalStrut(18));
        panel.setOpaque(false);
        panel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
        panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

        return panel;
    }

    /**
     * Default title-bar width, used when getLabelPanel receives a width of zero or less.
     */
    public static int m_ControlPanelWidth = 100;

    public static JPanel getLabelPanel(String label, boolean open, int width) {
        return getLabelPanel(null, null, null, label, open, width, true, null, false);
    }

    public static JPanel getLabelPanel(String label, boolean open, int width, boolean withIcon) {
        return getLabelPanel(null, null, null, label, open, width, withIcon, null, false);
    }

    public static JPanel getLabelPanel(String label, boolean open, int width, boolean withIcon, ImageIcon icon) {
        return getLabelPanel(null, null, null, label, open, width, withIcon, icon, false);
    }

    /**
     * Icon choice when none is given: up when open and down when closed, in the light or dark set.
     * Components are added left to right as strut, optional close button, text, optional prev/next
     * pair, then glue and icon, and the positions addElement relies on follow this order.
     */
    public static JPanel getLabelPanel(JButton buttonClose, JButton buttonPrev, JButton buttonNext, String label, boolean open, int width, boolean withIcon, ImageIcon icon, boolean dark) {
        if (icon == null) {
            if (!dark) {
                if (open) {
                    icon = m_UpIcon;
                } else {
                    icon = m_DownIcon;
                }
            } else {
                icon = m_DownIconDark;
                if (open) {
                    icon = m_UpIconDark;
                }
            }
        }
        Color dbc = LAFConstants.DARK_BLUE;

        JPanel p;

        // Detect Panel Background color
        if (FadeBoxPanel.m_BlackMode) {
            // In black mode the title bar paints its own separator line one pixel above the
            // bottom, inset 4 pixels at each end, and the icon is replaced by its negative.
            p = new JPanel() {
                @Override
                public void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    g.setColor(FadeBoxPanel.m_TextColor);
                    g.drawLine(4, getHeight() - 1, getWidth() - 4, getHeight() - 1);
                }
            };

            icon = UITools.getNegative(icon);
        } else {
            p = new JPanel();
        }

        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        p.setAlignmentY(JPanel.TOP_ALIGNMENT);

        JLabel textLabel = new JLabel(label);
        textLabel.setHorizontalTextPosition(JLabel.LEFT);
        if (dark) {
            textLabel.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
            p.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
            textLabel.setForeground(Color.WHITE);
        } else {
            textLabel.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND);
            p.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND);
            textLabel.setForeground(LAFConstants.DARK87);
        }
        textLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.PLAIN, 14));

        p.add(Box.createHorizontalStrut(6));
        if (buttonClose != null) {

            JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            buttonPanel.setOpaque(false);

            buttonPanel.setAlignmentY(JPanel.CENTER_ALIGNMENT);
            buttonPanel.add(buttonClose);

            buttonClose.setAlignmentX(JButton.CENTER_ALIGNMENT);
            buttonClose.setAlignmentY(JButton.TOP_ALIGNMENT);

            p.add(buttonPanel);
            p.add(Box.createHorizontalStrut(8));
        }
        p.add(textLabel);

        if (buttonPrev != null && buttonNext != null) {
            p.add(Box.createHorizontalStrut(8));
            JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            buttonPanel.setOpaque(false);
            buttonPanel.setAlignmentY(JPanel.CENTER_ALIGNMENT);
            buttonPanel.add(buttonPrev);
            buttonPanel.add(PanelFactory.createFillerX());
            buttonPanel.add(buttonNext);
            p.add(buttonPanel);
            p.add(Box.createHorizontalStrut(8));
        }

        if (withIcon) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setHorizontalTextPosition(JLabel.RIGHT);
            iconLabel.setBackground(dbc);

            p.add(Box.createHorizontalGlue());
            p.add(iconLabel);
            p.add(Box.createHorizontalStrut(6));
            iconLabel.setHorizontalAlignment(JLabel.RIGHT);
        }

        // The size is fixed only after all children are added so the preferred height reflects the
        // tallest one.
        if (width <= 0) {
            width = m_ControlPanelWidth;
        }

        // Example: a preferred height of 22 and a width of 0 give a fixed 100x26 title bar; min,
        // max and preferred are all the same so box layouts cannot stretch it.
        Dimension d = new Dimension(width, p.getPreferredSize().height + 4);
        p.setPreferredSize(d);
        p.setMaximumSize(d);
        p.setMinimumSize(d);
        p.setSize(d);

        return p;
    }

    /**
     * One registered panel: its content, the filler shown while it is closed, its title
     * components, the lookup index, and an optional listener that is notified on open and close.
     */
    class FiFoInfo {

        Component panelTitlebar;
        Component panel;
        Component filler;
        JLabel label;
        JPanel labelPanel;
        int index;
        boolean resizable;
        public IPanelFiFoAction listener;

        public FiFoInfo() {
            super();
        }
    }
    /**
     * Registration order of all panels; m_Opened and m_Closed hold index values, not list
     * positions.
     */
    private ArrayList<FiFoInfo> m_FiFo;
    /**
     * Index values of opened panels in the order they were opened; closeLast moves an entry to the
     * end.
     */
    private LinkedList<Integer> m_Opened;
    private LinkedList<Integer> m_Closed;
    /**
     * Height budget passed to listeners, and the height reserved for closed title bars in
     * getMaxAvailableForResize; both stay 0 until their setters are called.
     */
    private int m_MaxSize;
    private int m_ClosedSize;

    /**
     * Number for m_FiFo
     */
    private int m_NextNumber = 1000000;
    public boolean m_IsDark = false;

    public PanelFiFo() {
        this(false);
    }

    /**
     * Stack on 'First in' on the 'First out' (stack on 'FiFo')
     */
    public PanelFiFo(boolean dark) {
        m_IsDark = dark;
        m_FiFo = new ArrayList<>();
        m_Opened = new LinkedList<>();
        m_Closed = new LinkedList<>();
    }

    public void setMaxSize(int maxSize) {
        m_MaxSize = maxSize;
    }

    public void setClosedSize(int size) {
        m_ClosedSize = size;
    }

    /**
     * Height left for resizable panels. Example: m_MaxSize 600, visible fixed panels of preferred
     * height 150 and 100, and m_ClosedSize 40 give 310.
     */
    public int getMaxAvailableForResize() {
        int sum = 0;
        for (FiFoInfo ff : m_FiFo) {
            if (ff.panel.isVisible() && !ff.resizable) {
                sum += ff.panel.getPreferredSize().height;
            }
        }

        return m_MaxSize - sum - m_ClosedSize;
    }

    /**
     * Wraps the panel with a generated filler; the label is taken from labelPanel inside the full
     * overload.
     */
    public void addElement(int index, Component panel, JPanel labelPanel, int fillerSize, boolean resizable) {
        addElement(index, panel, null, labelPanel, createFillerPanel(fillerSize), resizable);
    }

    public int addElement(int index, Component panel, JLabel label, JPanel fillerPanel, boolean resizable) {
        return addElement(index, panel, label, null, fillerPanel, resizable);
    }

    public int addElement(int index, Component panel, JLabel label, JPanel labelPanel, JPanel fillerPanel, boolean resizable) {
        FiFoInfo ffi = new FiFoInfo();
        ffi.panel = panel;
        ffi.label = label;
        ffi.labelPanel = labelPanel;
        if (labelPanel != null) {
            // For a panel built by getLabelPanel with an icon and without close or prev/next
            // buttons, child 3 is the arrow icon label (strut, text, glue, icon). Any other layout
            // puts a different component there, and the cast fails if it is not a JLabel.
            ffi.label = (JLabel) labelPanel.getComponent(3);
        }
        ffi.index = index;
        ffi.resizable = resizable;

        if (fillerPanel == null) {
            ffi.filler = PanelFiFo.createFillerPanel(0);
        } else {
            ffi.filler = fillerPanel;
        }

        m_FiFo.add(ffi);

        m_NextNumber++;
        return ffi.index;
    }

    /**
     * Assigns the index automatically from m_NextNumber and returns it; callers must keep that
     * value to call open or close later.
     */
    public int addElement(Component panel, Component panelTitlebar, JLabel label, JPanel fillerPanel, IPanelFiFoAction listener) {
        FiFoInfo ffi = new FiFoInfo();
        ffi.panel = panel;
        ffi.panelTitlebar = panelTitlebar;
        ffi.label = label;
        ffi.listener = listener;

        if (fillerPanel == null) {
            ffi.filler = PanelFiFo.createFillerPanel(0);
        } else {
            ffi.filler = fillerPanel;
        }

        m_FiFo.add(ffi);
        // Captured as final so the title-bar listener always toggles this panel, even after
        // m_NextNumber has advanced.
        final int fifoIndex = m_NextNumber;
        ffi.index = fifoIndex;

        if (panelTitlebar != null) {
            panelTitlebar.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent me) {

                    // A click toggles the panel based on its current visibility; revalidate and
                    // repaint make the layout reflect the new visible component.
                    if (panel.isVisible()) {
                        close(fifoIndex);
                        panelTitlebar.revalidate();
                        panel.revalidate();
                        panelTitlebar.repaint();
                        panel.repaint();

                    } else {
                        open(fifoIndex);
                        panelTitlebar.revalidate();
                        panel.revalidate();
                        panelTitlebar.repaint();
                        panel.repaint();
                    }
                }
            });
        }

        m_NextNumber++;

        return ffi.index;
    }

    /**
     * An unknown index changes no panel, but the resize notifications below are still sent.
     */
    public void close(int index) {
        FiFoInfo closedPanel = null;
        for (FiFoInfo ffi : m_FiFo) {
            if (ffi.index != index) {
                continue;
            }
            closedPanel = ffi;
            ffi.panel.setVisible(false);
            ffi.filler.setVisible(true);
            if (ffi.label != null) {
                if (!m_IsDark) {
                    ffi.label.setIcon(m_DownIcon);
                } else {
                    ffi.label.setIcon(m_DownIconDark);
                }
            }

            // Boxing to Integer makes LinkedList call remove(Object) instead of the positional
            // remove(int), which would remove by list position or throw.
            if (m_Opened.contains(new Integer(index))) {
                m_Opened.remove(new Integer(index));
            }

            if (!m_Closed.contains(new Integer(index))) {
                m_Closed.add(new Integer(index));
            }
            break;
        }

        /**
         * Trigger event that resize will be called
         */
        int availHeight = m_MaxSize - getClosedSize();
        // Only content panels that implement IPanelFiFoAction are told about the resize here,
        // whereas open notifies the registered listeners.
        for (FiFoInfo ffi : m_FiFo) {
            if (ffi.panel != null
                    && (ffi.panel instanceof IPanelFiFoAction)) {
                ((IPanelFiFoAction) ffi.panel).onContentResized(availHeight, m_MaxSize);
            }
        }
        // The closed panel's listener receives onPanelActivated as well, with the same available
        // height.
        if (closedPanel != null && closedPanel.listener != null) {
            closedPanel.listener.onPanelActivated(availHeight, m_MaxSize);
        }

    }

    /**
     * Calls close once per registered panel, so listeners receive one round of notifications per
     * panel.
     */
    public void closeAll() {
        Iterator it = m_FiFo.iterator();

        while (it.hasNext()) {
            FiFoInfo ffi = (FiFoInfo) it.next();

            close(ffi.index);
        }
    }

    /**
     * Moves an opened index to the end of m_Opened; it has no effect if the index is not currently
     * open.
     */
    public void closeLast(int index) {
        Integer ind = new Integer(index);
        if (m_Opened.contains(ind)) {
            m_Opened.remove(ind);
            m_Opened.add(new Integer(index));
        }
    }

    /**
     * Mirrors close: the content is shown and the filler hidden, the icon becomes an up arrow, and
     * the index moves from m_Closed to m_Opened, added only once.
     */
    public void open(int index) {
        // Array nach Element durchsuchen
        FiFoInfo openPanel = null;
        for (FiFoInfo ffi : m_FiFo) {
            if (ffi.index != index) {
                continue;
            }
            openPanel = ffi;
            ffi.panel.setVisible(true);
            ffi.filler.setVisible(false);

            if (ffi.label != null) {
                if (!m_IsDark) {
                    ffi.label.setIcon(m_UpIcon);
                } else {
                    ffi.label.setIcon(m_UpIconDark);
                }
            }

            // Lastly opened
            if (!m_Opened.contains(new Integer(index))) {
                m_Opened.add(new Integer(index));
            }

            if (m_Closed.contains(new Integer(index))) {
                m_Closed.remove(new Integer(index));
            }
            break;
        }

        // Because it is computed after the lists are updated, the reopened panel no longer counts
        // toward the closed height.
        int availHeight = m_MaxSize - getClosedSize();

        /**
         * Recalculate
         */
        for (FiFoInfo ffi : m_FiFo) {
            // Every registered listener, not only the one just opened, is told the new available
            // height before the opened panel's onPanelActivated.
            if (ffi != null && ffi.listener != null) {
                ffi.listener.onContentResized(availHeight, m_MaxSize);
            }
        }

        if (openPanel != null && openPanel.listener != null) {
            openPanel.listener.onPanelActivated(availHeight, m_MaxSize);
        }

    }

    /**
     * Count all elements.
     */
    public int getPanelCount() {
        if (m_FiFo == null) {
            return 0;
        }
        return m_FiFo.size();
    }

    /**
     * Get current used height of the visible panels, filler height and
     * closed panels are NOT counted
     */
    public int getCurrentSize() {
        // Uses actual laid-out heights, so the result reflects the last layout rather than
        // preferred sizes.
        int sum = 0;
        for (FiFoInfo ff : m_FiFo) {
            if (ff.panel.isVisible()) {
                sum += ff.panel.getSize().height;
            }
        }

        return sum;
    }

    /**
     * Get Panel height for closed panels.
     */
    public int getClosedSize() {
        // Sums the current heights of the panels whose indexes are in m_Closed; indexes with no
        // matching entry are skipped.
        int sum = 0;
        for (Integer idx : m_Closed) {
            FiFoInfo ff = getPanel(idx);
            if (ff != null) {
                sum += ff.panel.getSize().height;
            }
        }

        return sum;
    }

    /**
     * Gets the summed preferred height of the opened and visible panels
     */
    public int getOpenSize() {

        // Unlike getCurrentSize, this sums preferred heights and only for indexes in m_Opened
        // whose panel is still visible.
        int sum = 0;
        for (Integer idx : m_Opened) {
            FiFoInfo ff = getPanel(idx);
            if (ff != null && ff.panel.isVisible()) {
                sum += ff.panel.getPreferredSize().height;
            }
        }

        return sum;
    }

    /**
     * Linear search by index value; it returns the first match, or null when no panel has that
     * index.
     */
    public FiFoInfo getPanel(int panelIndex) {
        for (FiFoInfo ff : m_FiFo) {
            if (ff.index == panelIndex) {
                return ff;
            }
        }
        return null;
    }
}
