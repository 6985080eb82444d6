/*
 * A dialog for choosing an image layout, either from five preset buttons or by building a custom
 * row layout (type 1) or column layout (type 2) with combo boxes. create_GUI must run first,
 * because it creates the preset containers and the combo arrays; the first preset's icon also sets
 * the size of both custom preview images. Every combo change repaints the matching preview through
 * paintCustomLayoutImage. That call also rebuilds m_SelectedLayout, so the field holds the last
 * layout built or picked. Pressing any layout button stores the choice and closes the dialog
 * through onOK.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.RxLogWriter;

import sellemex.types.ImageLayout;

public class LayoutChooserDlg extends RxDialog {
    
    /**
     * Icons and layouts of the preset buttons. An entry's index is its button's action command,
     * and entry 0's icon gives the size of the custom previews.
     */
    private LayoutContainer[] m_LayoutContainers;
    private ImageLayout       m_SelectedLayout;
    /**
     * Set only when a preset button is pressed. Custom choices leave it at its previous value,
     * which starts at 0.
     */
    private int               m_SelectedIndex; 
    
    /**
     * One combo per row of a custom row layout, so a row layout has at most 4 rows. The first
     * combo offers 1 to 10 images and the others 0 to 10, where 0 ends the layout.
     */
    private final JComboBox[] m_CustomRowLayouts = new JComboBox[4];
    /**
     * One combo per column of a custom column layout, at most 9 columns. The first combo offers 1
     * to 4 and the others 0 to 4.
     */
    private final JComboBox[] m_CustomColumnLayouts = new JComboBox[9];
        
    /**
     * Backing images of the custom buttons' icons. Drawing into them changes what the buttons show
     * after a repaint.
     */
    private BufferedImage     m_CustomRowLayoutImage;
    private BufferedImage     m_CustomColumnLayoutImage;
    
    /**
     * Kept so hideCustomPanel can toggle both custom sections.
     */
    JPanel m_CustomRowPanel;
    JPanel m_CustomColumnPanel;
    
    public LayoutChooserDlg(JDialog owner, ImageLayout currentLayout)
    {
        super(owner, ResImg.T_CHOOSE_LAYOUT, true, false, false);
        init(owner, currentLayout);
    }
    
    public LayoutChooserDlg(Frame owner, ImageLayout currentLayout)
    {
        super(owner, ResImg.T_CHOOSE_LAYOUT, true, false, false);
        init(owner, currentLayout);
    }
    
    /**
     * The combos and preview images exist only after create_GUI, so it runs first. The combo set
     * matching the current layout's type is loaded from that layout, and the other set is reset to
     * its first items. With no current layout, both sets are reset.
     */
    private void init(Component owner, ImageLayout currentLayout)
    {
        create_GUI();
        setResizable(false);
        setLocationRelativeTo(owner);
        if(null != currentLayout){
            if(currentLayout.getLayoutType() == 1){
                initCustomLayout(currentLayout.getLayout(), m_CustomRowLayouts);
                setDefaultCustomLayout(m_CustomColumnLayouts);
            }else{
                initCustomLayout(currentLayout.getLayout(), m_CustomColumnLayouts);
                setDefaultCustomLayout(m_CustomRowLayouts);
            }
        }else{
            setDefaultCustomLayout(m_CustomColumnLayouts);
            setDefaultCustomLayout(m_CustomRowLayouts);
        }
        
        // Painting calls getCustomLayout, so after these two calls m_SelectedLayout holds the
        // column layout read from the column combos, because that one is painted last.
        paintCustomLayoutImage(m_CustomRowLayoutImage,
                               m_CustomRowLayouts, 1);
        paintCustomLayoutImage(m_CustomColumnLayoutImage,
                               m_CustomColumnLayouts, 2);
    }
    
    @Override
    protected int getHelpCode()
    {
        return 0;
    }
    
    /**
     * Get selected image layout.
     * 
     * @return Selected image layout
     */
    public ImageLayout getSelectedLayout()
    {
        return m_SelectedLayout;
    }
    
    /**
     * Get selected image layout index.
     * 
     * @return Selected image layout index
     */
    public int getSelectedIndex()
    {
        return m_SelectedIndex;
    }  

    /**
     * this function hides the custom layout panel options
     * @param hide hide custom layout panel
     */
    public void hideCustomPanel(boolean hide){
        // Both branches call pack so the dialog's size follows the panels that are visible.
        if(hide){
            m_CustomRowPanel.setVisible(false);
            m_CustomColumnPanel.setVisible(false);
            pack();
        }else{
            m_CustomRowPanel.setVisible(true);
            m_CustomColumnPanel.setVisible(true);
            pack();
        }
        
    }
    /**
     * Create GUI elements.
     */
    private void create_GUI()
    {
        // Stacks three sections vertically: the preset buttons, the custom row panel and the
        // custom column panel. The presets must be built before the custom panels, because the
        // custom buttons size their previews from the first preset icon.
        Container cpane = getContentPane();
        BoxLayout layout = new BoxLayout(cpane, BoxLayout.Y_AXIS);
        cpane.setLayout(layout);
        
        // Create layout buttons
        int[][] l_arr = { { 1 }, { 1, 1 }, { 2 }, { 2, 1 }, { 2, 2 } };
        // Every preset is a row layout (type 1). Each array entry counts the images in one row, so
        // {2, 1} is two images above one.
        LayoutContainer l_c[] = { 
            new LayoutContainer(ResImg.loadIcon("i_layout_r_1.gif"),
                                new ImageLayout(l_arr[0], 1)),
            new LayoutContainer(ResImg.loadIcon("i_layout_r_1_1.gif"),
                                new ImageLayout(l_arr[1], 1)),
            new LayoutContainer(ResImg.loadIcon("i_layout_r_2.gif"),
                                new ImageLayout(l_arr[2], 1)),
            new LayoutContainer(ResImg.loadIcon("i_layout_r_2_1.gif"),
                                new ImageLayout(l_arr[3], 1)),
            new LayoutContainer(ResImg.loadIcon("i_layout_r_2_2.gif"),
                                new ImageLayout(l_arr[4], 1)), };
        m_LayoutContainers = l_c;
        JPanel l_panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // The loop index becomes each button's action command, and the click handler parses it
        // back to find the container.
        for(int n = 0; n < m_LayoutContainers.length; ++n) {
            JButton btn = createLayoutBtn(m_LayoutContainers[n], n);
            l_panel.add(btn);
        }
        cpane.add(l_panel);
        
        m_CustomRowPanel = createCustomRowLayoutPanel();
        cpane.add(m_CustomRowPanel);        
        m_CustomColumnPanel = createCustomColumnLayoutPanel();
        cpane.add(m_CustomColumnPanel);
        
        pack();
    }
    
    /**
     * Sets the inherited return code to 0 and closes the dialog. The chosen layout is read
     * afterwards through getSelectedLayout.
     */
    @Override
    protected void onOK()
    {
        m_ReturnValue = 0;
        dispose();
    }
    /**
     * Return code 2 is used for cancel. m_SelectedLayout is not cleared, so it keeps whatever the
     * last preview paint or selection stored.
     */
    @Override
    protected void onCancel()
    {
        m_ReturnValue = 2;
        dispose();
    }    
    
    
    /**
     * Builds the row section: the custom button with its preview icon on the left, and the four
     * row combos stacked vertically on the right.
     */
    private JPanel createCustomRowLayoutPanel()
    {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        int first = 1;
        int last = 11;
        
        for (int n = 0; n < m_CustomRowLayouts.length; ++n){
            m_CustomRowLayouts[n] = new JComboBox();
            m_CustomRowLayouts[n].setAlignmentX(Component.LEFT_ALIGNMENT);
            m_CustomRowLayouts[n].setAlignmentY(Component.TOP_ALIGNMENT);
            
            // The first combo lists 1 to 10, because last is exclusive. Setting first to 0 makes
            // the later combos list 0 to 10, and getCustomLayout reads 0 as the end of the layout.
            for(int i = first; i < last; ++i) {
                m_CustomRowLayouts[n].addItem(Integer.toString(i));
            }
            first = 0;
            Dimension d = m_CustomRowLayouts[n].getMinimumSize();
            // Caps the width at the minimum size plus 4 pixels, so the box layout does not stretch
            // the combos.
            d = new Dimension(d.width + 4, d.height);
            m_CustomRowLayouts[n].setMaximumSize(d);
        }
        
        // This contains image icon and button to apply this layout
        JButton button = createCustomRowLayoutButton();
        // Creating the button also creates m_CustomRowLayoutImage, which the combo listener paints
        // into.
        panel.add(button);
        
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        
        CustomRowLayoutListener listener = new CustomRowLayoutListener();
        JPanel comboPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        for(int n = 0; n < m_CustomRowLayouts.length; ++n) {
            // One shared listener repaints the whole row preview when any combo changes.
            m_CustomRowLayouts[n].addActionListener(listener);
            comboPanel.add(m_CustomRowLayouts[n]);
            comboPanel.add(Box.createRigidArea(new Dimension(0, 2)));

        }
        panel.add(comboPanel);
        
        panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, 0));
        
        return panel;
    }

    /**
     * Same structure as the row section, but with nine combos listing 1 to 4 for the first and 0
     * to 4 for the rest. They are laid out side by side below a 30-pixel top border.
     */
    private JPanel createCustomColumnLayoutPanel()
    {        
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        int first = 1;
        int last = 5;
        
        for (int n = 0; n < m_CustomColumnLayouts.length; ++n){
            m_CustomColumnLayouts[n] = new JComboBox();
            m_CustomColumnLayouts[n].setAlignmentX(Component.LEFT_ALIGNMENT);
            m_CustomColumnLayouts[n].setAlignmentY(Component.TOP_ALIGNMENT);
            
            for(int i = first; i < last; ++i){
                m_CustomColumnLayouts[n].addItem(Integer.toString(i));
            }
            first = 0;
            Dimension d = m_CustomColumnLayouts[n].getMinimumSize();
            d = new Dimension(d.width + 4, d.height);
            m_CustomColumnLayouts[n].setMaximumSize(d);
        }
        // This contains image icon and button to apply this layout
        JButton button = createCustomColumnLayoutButton();
        panel.add(button);
        
        panel.add(Box.createRigidArea(new Dimension(10, 0)));
        
        CustomColumnLayoutListener listener = new CustomColumnLayoutListener();
        JPanel comboPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        for(int n = 0; n < m_CustomColumnLayouts.length; ++n) {           
            m_CustomColumnLayouts[n].addActionListener(listener);
            comboPanel.add(m_CustomColumnLayouts[n]);
            comboPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        }
        
        comboPanel.setBorder(BorderFactory.createEmptyBorder(30, 0, 2, 0));
        panel.add(comboPanel);
        
        panel.setBorder(BorderFactory.createEmptyBorder(4, 0, 2, 0));
        
        return panel;
    }

    class CustomRowLayoutListener implements ActionListener {
        public void actionPerformed(ActionEvent e)
        {
            // Reads all four row combos again and repaints the preview, which also replaces
            // m_SelectedLayout.
            paintCustomLayoutImage(m_CustomRowLayoutImage,
                                   m_CustomRowLayouts, 1);
        }
    }
 
    class CustomColumnLayoutListener implements ActionListener {
        public void actionPerformed(ActionEvent e)
        {
            paintCustomLayoutImage(m_CustomColumnLayoutImage,
                                   m_CustomColumnLayouts, 2);
        }
    }

    /**
     * Reads the row combos into m_SelectedLayout and closes. If reading fails, the error is only
     * logged and the dialog still closes with the previous m_SelectedLayout. m_SelectedIndex is
     * never touched here.
     */
    private void onCustomRowLayout()
    {
        try {
            getCustomLayout(m_CustomRowLayouts, 1);
        }
        catch(Throwable ex) {
            RxLogWriter.LOG.error(ex);
        }
        onOK();
    }

    /**
     * Column counterpart of onCustomRowLayout, with the same logging and closing behaviour.
     */
    private void onCustomColumnLayout()
    {
        try {
            getCustomLayout(m_CustomColumnLayouts, 2);
        }
        catch(Throwable ex) {
            RxLogWriter.LOG.error(ex);
        }
        onOK();
    }
    
    /**
     * Selects a fixed eight-column layout with 3, 3, 3, 2, 2, 3, 3, 3 images per column, then
     * closes.
     */
    private void onStudyLayout()
    {
        int[] l_layout = new int[8];
        l_layout[0] = 3;
        l_layout[1] = 3;
        l_layout[2] = 3;
        l_layout[3] = 2;
        l_layout[4] = 2;
        l_layout[5] = 3;
        l_layout[6] = 3;
        l_layout[7] = 3;  

        m_SelectedLayout = new ImageLayout(l_layout, 2);
        onOK();
    }
    
    /**
     * Counting stops at the first later combo showing 0 (index 0) or nothing (index -1), and every
     * combo after it is ignored. The first combo lists values from 1, so its count is its index
     * plus 1. The others list values from 0, so their index equals their value. For example, row
     * combos showing 2, 3, 0, 4 give elements 2 and layout {2, 3}, and the 4 is dropped.
     */
    private void getCustomLayout(JComboBox[] layoutCombos, int layoutType)
    {
        int elements = 1;
        int n;
        
        // Find out how many fields there are.
        // If section size is not specified, rest of the fields are ignored.
        for(n = 1; n < layoutCombos.length; ++n){
            if(layoutCombos[n].getSelectedIndex() <= 0){
                break;
            }
            ++elements;
        }       

        int[] layout = new int[elements];
        layout[0] = layoutCombos[0].getSelectedIndex() + 1;
        for(n = 1; n < elements; ++n){
            layout[n] = layoutCombos[n].getSelectedIndex();
        }
        
        m_SelectedLayout = new ImageLayout(layout, layoutType);
    }
        
    /**
     * The inverse of getCustomLayout: the first value selects index value minus 1, and each later
     * value selects the index equal to it. Entries beyond the combo count are ignored, and combos
     * beyond the layout's length keep their current selection. Each index is capped at
     * getMaximumRowCount() minus 1, which is the popup's visible row count rather than its item
     * count. With Swing's default of 8, a first value of 10 is shown as 8.
     */
    private void initCustomLayout(int[] layout, JComboBox[] layoutCombos) {
        int max = Math.min(layout.length, layoutCombos.length);
        int index = Math.min(layout[0] - 1, layoutCombos[0].getMaximumRowCount() - 1);
        layoutCombos[0].setSelectedIndex(index);
        for(int n = 1; n < max; ++n){
            index = Math.min(layout[n], layoutCombos[n].getMaximumRowCount() - 1);
            layoutCombos[n].setSelectedIndex(index);
        }
    }

    /**
     * Index 0 is "1" in the first combo and "0" in the others, so the default is a single row or
     * column holding one image, such as row layout {1}.
     */
    private void setDefaultCustomLayout(JComboBox[] layoutCombos) {
        for(int n = 0; n < layoutCombos.length; ++n) {
            layoutCombos[n].setSelectedIndex(0);
        }
    }

    /**
     * The preview image copies the size of the first preset icon, so m_LayoutContainers must
     * already be filled. The icon wraps the image itself, so later paints into
     * m_CustomRowLayoutImage appear on the button.
     */
    private JButton createCustomRowLayoutButton() {
        Action action = new AbstractAction(ResImg.L_CUSTOM) {
            public void actionPerformed(ActionEvent e)
            {
                onCustomRowLayout();
            }
        };
        
        JButton button = new JButton(action);
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setAlignmentY(Component.TOP_ALIGNMENT);
        ImageIcon icon = m_LayoutContainers[0].getIcon();
        Image image = icon.getImage();
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        m_CustomRowLayoutImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        icon = new ImageIcon(m_CustomRowLayoutImage);
        button.setIcon(icon);
        
        return button;
    }

    /**
     * Column counterpart that creates m_CustomColumnLayoutImage, also sized from the first preset
     * icon.
     */
    private JButton createCustomColumnLayoutButton() {
        Action action = new AbstractAction(ResImg.L_CUSTOM) {
            public void actionPerformed(ActionEvent e)
            {
                onCustomColumnLayout();
            }
        };
        
        JButton button = new JButton(action);
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setAlignmentY(Component.TOP_ALIGNMENT);
        ImageIcon icon = m_LayoutContainers[0].getIcon();
        Image image = icon.getImage();
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        m_CustomColumnLayoutImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        icon = new ImageIcon(m_CustomColumnLayoutImage);
        button.setIcon(icon);
        
        return button;
    }

    /**
     * Draws a layout diagram into the given image: a white background, a two-pixel black border,
     * then grid lines. For type 1, each entry is a row of equal integer height split into that
     * many columns. Any other type treats each entry as a column of equal fractional width split
     * into that many rows. A null image is ignored. Only the border is drawn when the layout is
     * empty or starts with 0.
     */
    public static void paintLayoutImage(BufferedImage layoutImage, int[] layout, int layoutType)
    {
        if(layoutImage == null){
            return;
        }
        Graphics2D g = layoutImage.createGraphics();
        int width = layoutImage.getWidth();
        int height = layoutImage.getHeight();

        // Background rectangle
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);

        // (double) rectangle border 
        g.setColor(Color.BLACK);
        g.drawRect(0, 0, width - 1, height - 1);
        g.drawRect(1, 1, width - 3, height - 3);

        if (layout.length == 0 || layout[0] == 0){
            g.dispose();            
            return;
        }

        // Example: height 20 and layout {2, 1} give a row_height of 10. Row 0 gets a line at y 10
        // and dividers at x width/2 and x width, running up to y 0. Row 1 gets only its bottom
        // line, at y 20.
        if (layoutType == 1) {
            int row_height = height / layout.length;
            int ry = row_height;
            for (int n=0; n < layout.length; ++n){
                double rx = 0;
                g.drawLine((int)rx, ry, width - 1, ry);            
                if (layout[n] > 1) {
                    double column_width = (double)width / (double)layout[n];
                    for (int m=0; m < layout[n]; ++m){
                        rx += column_width;
                        g.drawLine((int)rx, ry, (int)rx, ry-row_height);
                    }
                }
                ry += row_height;
            }
        } else {
            // Example: width 30 and layout {1, 2} give columns 15 wide. Column 0 gets its right
            // edge at x 15. Column 1 gets its right edge at x 30, plus horizontal lines between x
            // 15 and x 30 at y row_height and y 2 × row_height.
            double column_width = (double)width / (double)layout.length;
            double rx = 0;
            for (int n=0; n < layout.length; ++n){
                int ry = 0;
                int x = (int)(rx + column_width);
                g.drawLine(x, ry, x, ry+height);            
                if (layout[n] > 1) {
                    int row_height = (int)((double)height / (double)layout[n]);
                    for (int m=0; m < layout[n]; ++m){
                        ry += row_height;
                        g.drawLine((int)rx, ry, x, ry);
                    }
                }
                rx += column_width;
            }
        }

        g.dispose();
    }

    /**
     * Rebuilds the layout from the combos, which overwrites m_SelectedLayout, then paints it.
     * Repainting the content pane makes the button icon show the new image.
     */
    private void paintCustomLayoutImage(BufferedImage layoutImage, JComboBox[] layoutCombos, 
                                        int layoutType)
    {
        getCustomLayout(layoutCombos, layoutType);
        int[] layout = m_SelectedLayout.getLayout();
        
        paintLayoutImage(layoutImage, layout, layoutType);
        getContentPane().repaint();
    }

    
    /**
     * Each preset button carries its array index as its action command. A click parses the index
     * back, stores that preset's layout and index, and closes. Because onOK sits inside the try,
     * anything thrown is logged and the dialog stays open.
     */
    private JButton createLayoutBtn(LayoutContainer imgLayout, int index) 
    {
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {                
                try {
                    int idx = Integer.parseInt(e.getActionCommand());
                    m_SelectedLayout = m_LayoutContainers[idx].getLayout();
                    m_SelectedIndex = idx;
                    onOK();
                }catch(Throwable ex) {
                    RxLogWriter.LOG.error(ex);
                }
            }
        };
        action.putValue(Action.SMALL_ICON, imgLayout.getIcon());
        action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(index));
        return new JButton(action);
    }

    /**
     * Pairs a preset button's icon with the layout that button selects.
     */
    private class LayoutContainer {
        private ImageIcon   m_Icon;
        private ImageLayout m_Layout;
        
        private LayoutContainer(ImageIcon icon, ImageLayout layout)
        {
            m_Icon = icon;
            m_Layout = layout;
        }
        
        private ImageIcon getIcon()
        {
            return m_Icon;
        }

        private ImageLayout getLayout()
        {
            return m_Layout;
        }
    }

}
