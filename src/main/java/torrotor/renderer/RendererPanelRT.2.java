/*
 * A Swing panel that shows a ray-traced 3D view with a column of view buttons on its east side and
 * exports the rendered image for printing. Two button sets, a tool bar panel and a big-icon panel,
 * share the same view actions and hierarchy listener; showBigIconButtons moves those listeners so
 * only the set on screen carries them. The overlay switches record the choice, pass it to the
 * RayTracingPanel, mark the part that must be redone and repaint. Exports start from the panel's
 * m_BufImgDbl, which getImage can trim of black borders with trimEdgesOfColor; getImage16 then
 * maps it back to 12-bit gray through a LUT that inverts the current gamma, window and level
 * mapping.
 */
package torrotor.renderer;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.ui.IPrintablePanel;

import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageTools;
import sellemex.tools.Lut;

/*
 * Richtet den Renderer ein
 * 
 */
public class RendererPanelRT extends JPanel implements IPrintablePanel,  SliceChangeListener, ActionModeChangeListener,  ModuleChangeListener,
                                                               AnnotationChangeListener, ImageChangeListener, ModelChangeListener{
 
    /**
     * true when the renderer has became maximized
     */
    protected boolean m_IsMaximized;

    /**
     * true when the checkbox of 'View annotations as overlay' is selected
     * true should be default
     */
    private boolean m_ShowAnnotationOverlaySelected = true;

    /**
     * true when the checkbox of 'View x-ray as overlay' is selected
     * true should be default
     */
    private boolean m_ShowXRayOverlaySelected = true;
    
    /**
     * Renderer for visualizing the 3D model.
     */
    private CubeRenderer m_CubeRenderer;

    /**
     * Ray tracing panel for visualizing the 3D model.
     */
    public RayTracingPanel m_RayTracingPanel;

    /**
     * Button panel, included to remove and add easily the buttons on the panel
     */
    private JPanel m_BarPanel;

    /**
     * Panel for big icons 32x32
     */
    private JPanel m_BigIconButtonPanel;

    /**
     * progress bar for rendering
     */
    public JProgressBar m_Progress;

    /**
     * The controller that controls the datamodule.
     */
    protected ImageController m_ImageController;

    /**
     * The controller that controls the action mode changes.
     */
    protected ActionController m_ActionController;

    /**
     * slider widget for 3D crop
     */
    private JSlider m_Crop3DviewSlider;

    /**
     * listener for 3D crop slider
     */
    private ChangeListener m_Crop3DviewSliderListener;

    /**
     * Tool bar buttons; the maximize and restore buttons get their actions through
     * addMaximizeButton, and quickshot through addQuickshotButton.
     */
    JButton m_ButtonMaximize;
    JButton m_ButtonRestore;
    JButton m_ButtonQuickshot;
    JButton m_ButtonTools;
    JButton m_ButtonFront;
    JButton m_ButtonLeft;
    JButton m_ButtonRight;
    JButton m_ButtonUp;
    /**
     * View actions and the tools hierarchy listener are each attached to only one button set at a
     * time; showBigIconButtons detaches them from one set and attaches them to the other.
     */
    AbstractAction actionFrontView_;
    AbstractAction actionLeftView_;
    AbstractAction actionRightView_;
    AbstractAction actionBottomView_;
    AbstractAction rendOptionAction_;
    HierarchyListener hierarchyListener_;

    /**
     * Button for big icons 32x32
     */
    JButton m_ButtonLeftBigIcon = null;
    /**
     * These stay null until createBigIconPanel runs, so showBigIconButtons relies on that method
     * having been called first.
     */
    JButton m_ButtonFrontBigIcon = null;
    JButton m_ButtonRightBigIcon = null;
    JButton m_ButtonBottomBigIcon = null;
    JButton m_ButtonToolsBigIcon = null;
    JButton m_ButtonRendModeBigIcon = null;
    
 
    
    /**
     * Creates the panel holding the big 32x32 view buttons
     */
    private JPanel createBigIconPanel() { 
        // The same icon is passed for all three icon arguments, so the button looks the same
        // whatever those arguments select.
        this.m_ButtonLeftBigIcon = UITools.createButton(null, ResImg3D.loadIcon("i_skull_left_32_OnDark.png"), 
            ResImg3D.loadIcon("i_skull_left_32_OnDark.png"), ResImg3D.loadIcon("i_skull_left_32_OnDark.png"), ResImg3D.TIP_VIEW_LEFT, "ResImg3D.TIP_VIEW_LEFT", true);
        // Non-opaque, so the black background colour is not filled and the dark panel behind shows
        // through.
        this.m_ButtonLeftBigIcon.setOpaque(false);
        this.m_ButtonLeftBigIcon.setBackground(Color.BLACK);       
        
        this.m_ButtonFrontBigIcon = UITools.createButton(null, ResImg3D.loadIcon("i_skull_front_32_OnDark.png"), 
            ResImg3D.loadIcon("i_skull_front_32_OnDark.png"), ResImg3D.loadIcon("i_skull_front_32_OnDark.png"), ResImg3D.TIP_VIEW_FRONT, "ResImg3D.TIP_VIEW_FRONT", true);
        this.m_ButtonFrontBigIcon.setOpaque(false);
        this.m_ButtonFrontBigIcon.setBackground(Color.BLACK);
        
        this.m_ButtonRightBigIcon = UITools.createButton(null, ResImg3D.loadIcon("i_skull_right_32_OnDark.png"), 
            ResImg3D.loadIcon("i_skull_right_32_OnDark.png"), ResImg3D.loadIcon("i_skull_right_32_OnDark.png"), ResImg3D.TIP_VIEW_RIGHT, "ResImg3D.TIP_VIEW_RIGHT", true);
        this.m_ButtonRightBigIcon.setOpaque(false);
        this.m_ButtonRightBigIcon.setBackground(Color.BLACK);
        
        this.m_ButtonBottomBigIcon = UITools.createButton(null, ResImg3D.loadIcon("i_skull_bottom_32_OnDark.png"), 
            ResImg3D.loadIcon("i_skull_bottom_32_OnDark.png"), ResImg3D.loadIcon("i_skull_bottom_32_OnDark.png"), ResImg3D.TIP_VIEW_BOTTOM, "ResImg3D.TIP_VIEW_BOTTOM", true);
        this.m_ButtonBottomBigIcon.setOpaque(false);
        this.m_ButtonBottomBigIcon.setBackground(Color.BLACK);
        
        m_ButtonToolsBigIcon = UITools.createButton(null, ResImg3D.loadIcon("i_plancad_settings.png"), ResImg3D.loadIcon("i_plancad_settings.png"),
            ResImg3D.loadIcon("i_plancad_settings.png"), ResImg3D.L_SET_RENDERING_OPTIONS, "ResImg3D.L_SET_RENDERING_OPTIONS", true);
        this.m_ButtonToolsBigIcon.setOpaque(false);
        this.m_ButtonToolsBigIcon.setBackground(Color.BLACK);
        
        
        this.m_ButtonRendModeBigIcon  = UITools.createButton(null,
                ResImg3D.loadIcon("i_floating_mesh_outline_OnDark.png"), ResImg3D.loadIcon("i_floating_mesh_outline_OnDark.png"), ResImg3D.loadIcon("i_floating_mesh_outline_OnDark.png"),
                ResImg3D.TIP_SWITCH_TO_SURFACE_VIEW, "ResImg3D.TIP_SWITCH_TO_SURFACE_VIEW", true);
        this.m_ButtonRendModeBigIcon.setOpaque(false);
        this.m_ButtonRendModeBigIcon.setBackground(Color.BLACK);        
        
        // The render mode button is wired here once and showBigIconButtons never touches it; a
        // click always calls surgeryRenderingPanelChanged(true), so m_ActionController must be set
        // before the panel is used.
        final AbstractAction radioSurfaceSurgeryAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {                                  
                m_ActionController.surgeryRenderingPanelChanged(true);
            }
        };
        this.m_ButtonRendModeBigIcon.addActionListener(radioSurfaceSurgeryAction);        
        
        // The panel is kept in a field because showBigIconButtons adds and removes this same
        // instance; buttons stack top to bottom in the order added.
        this.m_BigIconButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        this.m_BigIconButtonPanel.add(this.m_ButtonLeftBigIcon);
        this.m_BigIconButtonPanel.add(this.m_ButtonFrontBigIcon);
        this.m_BigIconButtonPanel.add(this.m_ButtonRightBigIcon);
        this.m_BigIconButtonPanel.add(this.m_ButtonBottomBigIcon);
        this.m_BigIconButtonPanel.add(this.m_ButtonToolsBigIcon);
        this.m_BigIconButtonPanel.add(this.m_ButtonRendModeBigIcon);        
        this.m_BigIconButtonPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        this.m_BigIconButtonPanel.setBackground(Color.BLACK);
        this.m_BigIconButtonPanel.setOpaque(false);
        return this.m_BigIconButtonPanel;
    }
    
    
    
    public JSlider getCrop3DSlider() {
        return this.m_Crop3DviewSlider;
        }

    /**
     * Values outside the slider's minimum and maximum are ignored without notice. The change
     * listener is detached around setValue so a value set by code does not fire
     * m_Crop3DviewSliderListener, then re-attached.
     */
    public void setCrop3DSlider(int value) {
        if(value >= this.m_Crop3DviewSlider.getMinimum() && value <= this.m_Crop3DviewSlider.getMaximum()) {
            this.m_Crop3DviewSlider.removeChangeListener(this.m_Crop3DviewSliderListener);
            this.m_Crop3DviewSlider.setValue(value);
            this.m_Crop3DviewSlider.addChangeListener(this.m_Crop3DviewSliderListener);}
        }

    
    /**
     * switches between the tool bar buttons and the big icon buttons,
     * moving the view actions to the buttons that are shown
    */   

     public void showBigIconButtons(boolean value) {
         // The shown set always gets the listeners added, so the value should alternate: two calls
         // with true in a row attach each action to the big buttons twice and a click then fires
         // it twice.
         if(value == true) {
             // The old panel is removed before the other one is added because BorderLayout keeps
             // only one component per region and would otherwise leave the old one in the
             // container.
             remove(this.m_BarPanel);
             this.m_ButtonLeft.removeActionListener(this.actionLeftView_);
             this.m_ButtonFront.removeActionListener(this.actionFrontView_);
             this.m_ButtonRight.removeActionListener(this.actionRightView_);
             this.m_ButtonUp.removeActionListener(this.actionBottomView_);
             this.m_ButtonTools.removeActionListener(this.rendOptionAction_);
             this.m_ButtonTools.removeHierarchyListener(this.hierarchyListener_);
             add(this.m_BigIconButtonPanel, BorderLayout.EAST);
             this.m_ButtonLeftBigIcon.addActionListener(this.actionLeftView_);
             this.m_ButtonFrontBigIcon.addActionListener(this.actionFrontView_);
             this.m_ButtonRightBigIcon.addActionListener(this.actionRightView_);
             this.m_ButtonBottomBigIcon.addActionListener(this.actionBottomView_);
             this.m_ButtonToolsBigIcon.addActionListener(this.rendOptionAction_);
             // The hierarchy listener moves with the tools action, so it only follows the tools
             // button that is on screen.
             this.m_ButtonToolsBigIcon.addHierarchyListener(this.hierarchyListener_);             
         } else {
             remove(this.m_BigIconButtonPanel);
             this.m_ButtonLeftBigIcon.removeActionListener(this.actionLeftView_);
             this.m_ButtonFrontBigIcon.removeActionListener(this.actionFrontView_);
             this.m_ButtonRightBigIcon.removeActionListener(this.actionRightView_);
             this.m_ButtonBottomBigIcon.removeActionListener(this.actionBottomView_);
             this.m_ButtonToolsBigIcon.removeActionListener(this.rendOptionAction_);
             this.m_ButtonToolsBigIcon.removeHierarchyListener(this.hierarchyListener_);
             // Mirror of the branch above: the tool bar returns to EAST and the view actions move
             // back to the small buttons.
             add(this.m_BarPanel, BorderLayout.EAST); 
             this.m_ButtonLeft.addActionListener(this.actionLeftView_);
             this.m_ButtonFront.addActionListener(this.actionFrontView_);
             this.m_ButtonRight.addActionListener(this.actionRightView_);
             this.m_ButtonUp.addActionListener(this.actionBottomView_);
             this.m_ButtonTools.addActionListener(this.rendOptionAction_);
             this.m_ButtonTools.addHierarchyListener(hierarchyListener_);  
         } 
    }


     /**
     * shows/hides the maximize button of the RendererPanel
     * @param value true = maximize button is shown
     */
    public void showMaximizeButton(boolean value) {
        this.m_ButtonMaximize.setVisible(value);
    }
    /**
     * shows/hides the tool buttons of the RendererPanel
     * @param value true = tool buttons are shown
     */
    public void showToolBar(boolean value) {
        this.m_BarPanel.setVisible(value);
    }

    
    /**
     * Returns the CubeRenderer
     * @return the CubeRenderer
     */
    public CubeRenderer getCubeRenderer() {
        return this.m_CubeRenderer;
    }

    /**
     * Returns the RayTracingRenderer
     * @return the RayTracingPanel
     */
    public RayTracingPanel getRayTracingPanel() {
        return this.m_RayTracingPanel;
    }

    /**
     * Returns whether the renderer is maximized.
     * @return true when maximized
     */
    public boolean getIsMaximized() {
        return (this.m_IsMaximized);
    }
    

    /**
     * Records the choice, hands it to the ray tracing panel and sets m_NeedToUpdateJava3D so the
     * next paint rebuilds the annotation layer; the repaint then triggers that paint.
     */
    public void showAnnotationOverlay(boolean value) {
        m_ShowAnnotationOverlaySelected = value;
        m_RayTracingPanel.setShowJava3D(value);
        m_RayTracingPanel.m_NeedToUpdateJava3D = true;
        m_RayTracingPanel.repaint();
    }

    /**
     * Unlike the annotation switch, this sets m_NeedToTrace, so the next paint runs a new trace
     * instead of only redrawing the overlay.
     */
    public void showXRayOverlay(boolean value) {
        m_ShowXRayOverlaySelected = value;
        m_RayTracingPanel.setShowXRay(value);
        m_RayTracingPanel.m_NeedToTrace = true;
        m_RayTracingPanel.repaint();
    }

    /**
     * These printing hooks draw nothing for this panel; callers get no scale, cursors, accessories
     * or orientation labels from it.
     */
    public void paintScale(Graphics2D g, double scale, int margin, boolean print) {
    }

    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color, boolean[] hideList) {
    }

    public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
    }

    public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color, double mmUnit, boolean print) {
    }

    public void paintAccessories(Graphics2D g2, int xPos, int yPos, boolean print, boolean color) {
    }

    public void paintOrientationLabels(Graphics2D g2, int width, int height) {
    }

    public void paintOrientationLabels(Graphics2D g2, int cornerX, int cornerY, int width, int height, boolean paintLeft, boolean paintRight) {
    }

    /**
     * Creates the progress bar
     */
    private void createProgressBar() {
        // When a progress bar already exists and m_BarPanel has more than one child, the child at
        // index 1 is removed before a new strut and holder are appended.
        if (m_Progress != null) {
            if (m_BarPanel.getComponentCount() > 1) {
                m_BarPanel.remove(1);
            }
        }

        JPanel t = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        t.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // Vertical bar with a value range of 0 to 100.
        m_Progress = new JProgressBar(JProgressBar.VERTICAL, 0, 100);
        m_Progress.setBackground(Color.DARK_GRAY);
        m_Progress.setForeground(Color.GRAY);

        m_Progress.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_Progress.setBorderPainted(false);
        // A preferred height of 9999 lets the bar stretch to whatever height the box layout
        // allows, while staying 15 pixels wide.
        m_Progress.setPreferredSize(new Dimension(15, 9999));
        // Progress
        t.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        t.add(Box.createHorizontalStrut(1));
        t.add(m_Progress);
        t.setOpaque(false);

        m_BarPanel.add(Box.createVerticalStrut(4));
        m_BarPanel.add(t);
    }

    /**
     * Returns the rendered image, trimmed of its black edges unless wysiwyg is set.
     * 
     * @return the rendered image
     */
    public BufferedImage getImage(boolean wysiwyg) {
        // With wysiwyg the panel's own buffer is returned as it stands. Otherwise borders made of
        // 0 (transparent black) or 0xff000000 (opaque black) are cut away.
        if (wysiwyg) {
            return m_RayTracingPanel.m_BufImgDbl;
        } else {
            return trimEdgesOfColor(m_RayTracingPanel.m_BufImgDbl, null, 0, 0xff000000);
        }
    }

    
    /**
     * Trims the borders of a BufferedImage if they have a defined colour.
     * 
     * @param ims
     * @param overlay
     * @param colorValue1
     * @param colorValue2
     * @return
     */
    public static BufferedImage trimEdgesOfColor(BufferedImage ims, BufferedImage overlay, int colorValue1, int colorValue2) {
        // Keeps the black-background form of the copy, which leaves the last row and column of the
        // result unpainted.
        return trimEdgesOfColor(ims, overlay, colorValue1, colorValue2, false);
    }

    /**
     * Finds the box of pixels that differ from both colours by scanning each row from both ends,
     * then copies that box of ims, and of overlay if given, into a new image of the same type.
     * Returns ims itself when nothing but border colour is found.
     */
    public static BufferedImage trimEdgesOfColor(BufferedImage ims, BufferedImage overlay, int colorValue1, int colorValue2, boolean isWhiteBackground) {
        int w = ims.getWidth();
        int h = ims.getHeight();
        int data[] = null;
        // For 4-byte ABGR the bytes of each pixel come in A, B, G, R order and are packed as
        // A<<24|B<<16|G<<8|R. Pixels whose three colour bytes are all 255 become -1, whatever
        // their alpha. Any other type must be backed by a DataBufferInt or the cast throws.
        if (ims.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
            byte[] dataB = ((DataBufferByte) ims.getRaster().getDataBuffer()).getData();
            data = new int[dataB.length / 4];
            for (int i = 0; i < data.length; i++) {
                int dataBVal1 = dataB[i * 4];
                int dataBVal2 = dataB[i * 4 + 1];
                int dataBVal3 = dataB[i * 4 + 2];
                int dataBVal4 = dataB[i * 4 + 3];

                // Java bytes are signed, so 256 is added to get 0..255; a stored -1 becomes 255.
                if (dataBVal1 < 0) {
                    dataBVal1 = 256 + dataBVal1;
                }
                if (dataBVal2 < 0) {
                    dataBVal2 = 256 + dataBVal2;
                }
                if (dataBVal3 < 0) {
                    dataBVal3 = 256 + dataBVal3;
                }
                if (dataBVal4 < 0) {
                    dataBVal4 = 256 + dataBVal4;
                }
                if ((dataBVal2 == 255) && (dataBVal3 == 255) && (dataBVal4 == 255)) {
                    data[i] = -1;
                } else {
                    // Example: bytes 255, 0, 0, 0 pack to 0xff000000 as an int, which equals
                    // colorValue2 when getImage passes 0xff000000.
                    data[i] = ((dataBVal1 << 24) + (dataBVal2 << 16) + (dataBVal3 << 8) + dataBVal4);
                }
            }
        } else {
            data = ((DataBufferInt) ims.getRaster().getDataBuffer()).getData();
        }

        // minx starts at the far right and is lowered by each row's leading border run; maxx
        // starts at 0 and is raised by each trailing run.
        int minx = (w - 1);
        int miny = 0;

        int maxy = (h - 1);
        int maxx = 0;

        boolean yminf = false;
        boolean ymaxf = false;
        for (int y = 0; y < h; y++) {
            // rminx ends at the last border pixel of the leading run, not at the first content
            // pixel. Example: w = 10, content at x = 3..6, so the loop matches 0..2 and rminx = 2;
            // the right-hand scan gives rmaxx = 7, so one border pixel is kept on each side. A row
            // that is all border gives rminx = w - 1 and rmaxx = 0, so it never widens the box.
            int rminx = 0;
            int x = 0;
            while ((x < w)) {
                if ((data[y * w + x] == colorValue1) || (data[y * w + x] == colorValue2)) {
                    if (x > rminx) {
                        rminx = x;
                    }
                    x++;
                } else {
                    break;
                }

            }
            // miny becomes the last all-border row above the first row with content; yminf marks
            // that content has been seen. maxy becomes the first all-border row after content, and
            // ymaxf is cleared when content reappears, so maxy ends at the start of the final
            // blank run. Example: h = 10, rows 0..1 and 6..9 blank gives miny = 1, maxy = 6, newh
            // = 6.
            if ((x == w) && (yminf == false)) {
                if (y > miny) {
                    miny = y;
                }
            } else {
                yminf = true;
            }
            if (yminf) {
                if (ymaxf == false) {
                    if (x == w) {
                        maxy = y;
                        ymaxf = true;

                    }
                } else {
                    if (x != w) {
                        ymaxf = false;
                    }
                }
            }
            if (rminx < minx) {
                minx = rminx;
            }

            int rmaxx = (w - 1);
            x = (w - 1);
            while (x >= 0) {

                if ((data[y * w + x] == colorValue1) || (data[y * w + x] == colorValue2)) {
                    if (x < rmaxx) {
                        rmaxx = x;
                    }
                    x--;
                } else {
                    break;
                }
            }
            if (rmaxx > maxx) {
                maxx = rmaxx;
            }
        }

        int neww = (maxx - minx) + 1;
        int newh = (maxy - miny) + 1;

        // Keeps the copy inside the source. Example: w = 10, minx = 0, maxx = 9 gives neww = 10,
        // which exceeds 9, so neww becomes 9 and the rightmost column is dropped.
        if (minx + neww > w - 1) {
            neww = (w - 1) - minx;
        }
        if (miny + newh > h - 1) {
            newh = (h - 1) - miny;
        }
        // An all-border image keeps minx = w - 1 and maxx = 0, so neww = 2 - w, which is not
        // positive for w >= 2; ims is then returned unchanged.
        if (neww <= 0 || newh <= 0) {
            return ims;
        }

        BufferedImage sub2 = new BufferedImage(neww, newh, ims.getType());
        Graphics2D g2 = sub2.createGraphics();
        if (isWhiteBackground) {
            // On a white background the whole neww by newh box is copied. Otherwise both
            // rectangles stop one pixel short, so the last row and column of sub2 keep the new
            // image's initial zero value.
            g2.drawImage(ims, 0, 0, neww, newh, minx, miny, minx + neww, miny + newh, null);
            if (overlay != null) {
                // The overlay is read from the same source rectangle, so it must share ims's
                // coordinates.
                g2.drawImage(overlay, 0, 0, neww, newh, minx, miny, minx + neww, miny + newh, null);
            }
        } else {
            g2.drawImage(ims, 0, 0, neww - 1, newh - 1, minx, miny, minx + neww - 1, miny + newh - 1, null);
            if (overlay != null) {
                g2.drawImage(overlay, 0, 0, neww - 1, newh - 1, minx, miny, minx + neww - 1, miny + newh - 1, null);
            }
            
        }
        g2.dispose();

        return sub2;
    }

    /**
     * No orientation information is offered for this view.
     */
    public Object[] getOrientationInfo() {
        return (null);
    }

    /**
     * Returns the rendered image as a 12 bit grayscale image, mapped back through
     * the reverse of the current gamma/window/level LUT.
     * 
     * @param wysiwyg
     * @return
     */
    public BufferedImage getImage16(boolean wysiwyg) {
        // Returns null when there is no rendered image, or when an exception is thrown before b is
        // created; an exception after that returns b partly filled. All exceptions are logged, not
        // rethrown.
        BufferedImage b = null;
        try {
            // create print object

            BufferedImage bi = getImage(wysiwyg);
            if (bi == null) {
                return bi;
            }
            int w = bi.getWidth();
            // The gray image uses 12 bits per sample, the range that createReverseLUT covers.
            b = ImageTools.createGrayscaleImage(w, bi.getHeight(), 12);

            // get array

            short des[] = ImageTools.getArray16(b.getRaster().getDataBuffer());
            // Both arrays are indexed y * w + x, so each must hold one value per pixel in
            // row-major order.
            int src[] = ImageTools.getArray24(bi);

            // create reverse LUT

            short lut[] = createReverseLUT(m_ImageController.getGammaValue(), m_ImageController.getWindowValue(), m_ImageController.getLevelValue());

            // write values

            int s, d, xy = 0, y = bi.getHeight(), x;
            while (--y >= 0) {
                xy = y * w;
                x = w;
                while (--x >= 0) {
                    s = src[xy + x];
                    // d is the mean of the red, green and blue bytes, 0..255. The index d * 16
                    // spreads this over the 4096-entry table. Example: s = 0x00FF8000 gives (0 +
                    // 128 + 255) / 3 = 127 and index 2032; the largest index is 255 * 16 = 4080.
                    d = ((s & 0xff) + ((s & 0xff00) >> 8) + ((s & 0xff0000) >> 16)) / 3;
                    des[xy + x] = lut[d * 8 * 2];
                }
            }
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        return b;
    }

    /**
     * Creates a reverse LUT is used to create 12Bit images
     * 
     * @param gamma
     * @param ow
     * @param ol
     * @return
     */
    public static short[] createReverseLUT(double gamma, int ow, int ol) {
        // get lower and higher thresholds

        int olow = ol - (ow / 2);
        // Window bounds are level minus and plus half the window, clamped to 1..4095. Example:
        // level 2000 and window 1000 give 500..2500.
        int ohigh = ol + (ow / 2);
        if (olow < 1) {
            olow = 1;
        }
        if (ohigh > 4095) {
            ohigh = 4095;
        }

        // create two lut's

        short[] oldlut = new short[4096];
        short[] lut = new short[4096];

        // oldlut is the forward table for these bounds and gamma; the loop below inverts it.
        Lut.calcLut16(oldlut, 4095, true, olow, ohigh, gamma);

        // find suited largest pixel

        int dist, j, cdist, oldlutpos;
        // For each output value i the search takes the first input j whose forward value equals i.
        // Without an exact match it takes the j with the smallest distance, and the strict
        // less-than keeps the lowest j on ties. Example: if oldlut[10] and oldlut[11] both equal
        // 7, lut[7] is 10. The nested scan costs up to 4096 * 4096 steps per call.
        for (int i = 0; i < 4096; i++) {
            // 99999 exceeds any possible distance between a short and a value below 4096, so the
            // first j always replaces the start value.
            dist = 99999;
            oldlutpos = 0;

            // find value

            j = 0;
            while (j < 4096) {
                cdist = oldlut[j] - i;
                if (cdist < 0) {
                    cdist = -cdist;
                }

                // best suited

                if (cdist == 0) {
                    oldlutpos = j;
                    break;
                }

                // better suited

                if (cdist < dist) {
                    oldlutpos = j;
                    dist = cdist;
                }

                j++;
            }
            // add to lut

            lut[i] = (short) oldlutpos;
        }

        return lut;
    }

    /**
     * Returns the m_ButtonMaximize.
     * @return the m_ButtonMaximize
     */
    public JButton getMaximizeButton() {
        return m_ButtonMaximize;
    }

    /**
     * Returns the m_ButtonRestore.
     * @return the m_ButtonRestore
     */
    public JButton getRestoreButton() {
        return m_ButtonRestore;
    }

    /**
     * Adds action listener to maximization
     */
    public void addMaximizeButton(Action actionMaximize, Action actionRestore) {
        // Returns early when actionMaximize is already registered, so repeated calls do not attach
        // the pair twice. Only the maximize button is checked, so the restore action is assumed to
        // be added and removed together with it.
        for (ActionListener al : m_ButtonMaximize.getActionListeners()) {
            if (al == actionMaximize) {
                return;
            }
        }
        m_ButtonMaximize.addActionListener(actionMaximize);
        m_ButtonRestore.addActionListener(actionRestore);
    }

    /**
     * Remove action listener to maximization
     * @param actionMaximize
     * @param actionRestore
     */
    public void removeMaximizeButton(Action actionMaximize, Action actionRestore) {
        // Unlike addMaximizeButton, this checks both buttons for null before removing, and is
        // harmless when the actions were never added.
        if (m_ButtonRestore != null && m_ButtonMaximize != null) {
            m_ButtonMaximize.removeActionListener(actionMaximize);
            m_ButtonRestore.removeActionListener(actionRestore);
        }

    }

    /**
     * Adds an action listener to the quickshot button
     */
    public void addQuickshotButton(Action actionQuickshot) {
        // No duplicate check is made here, so each call attaches the action again and a click runs
        // it once per call.
        if (m_ButtonQuickshot != null) {
            m_ButtonQuickshot.addActionListener(actionQuickshot);
        }
    }

}
