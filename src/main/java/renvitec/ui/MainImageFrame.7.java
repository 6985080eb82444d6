/*
 * Builds the smile-design controls of an image frame. createSmileDesignButtons makes toggle
 * buttons whose actions pass a fixed numeric code to onSmileAction, records each button under that
 * code, and lays out two slider panels and a tooth-shade panel. The teeth button gets a mouse
 * handler that either toggles teeth mode or opens and places the teeth library dialog of
 * m_SmileDesignUI. That handler shares the selection flag and current shape code with the rest of
 * the frame. Colour-stripe events become ActionEvents that are delivered later, on the event
 * thread, to the listener passed in. The slider, panel and listener fields are assigned only
 * inside createSmileDesignButtons, so it must run before anything reads them.
 */
package renvitec.ui;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.implant.ActionStateChangeListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.PanelFactory;
import renvitec.smiledesign.SmileDesignUI;

import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;

/**
 * Extends the inherited multi-image frame with smile-design buttons and panels. Their actions
 * reach onSmileAction, onCalibrationMode and onPickColorMode, which are inherited.
 */
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener {

    private AbstractButton m_OverviewButton;
    private AbstractButton m_DeleteAnnotationButton;
    
    /**
     * Drawing-tool buttons; createSmileDesignButtons only removes the delete-annotation button
     * from this list.
     */
    public LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<>();
    /**
     * Smile-design buttons in creation order, filled by addToggleButton or added directly for the
     * clone brush.
     */
    public LinkedList<AbstractButton> m_SmileDesignButtons = new LinkedList<>();
               
    JSlider m_SmileDesignSlider;
    JSlider m_SmileDesignSlider2;
    JSlider m_SmileDesignSliderSim;
    JSlider m_SmileDesignSliderTemp;
    
    public SmileDesignUI m_SmileDesignUI;
    /**
     * Receives the colour-stripe ActionEvents; it is null until createSmileDesignButtons stores
     * its argument here.
     */
    ActionListener m_SmileDesignActionListener = null;
    
    /**
     * Selection flag of the teeth button as last set by its mouse handler, which copies it into
     * the button with setSelected.
     */
    private boolean bTeethHolderButtonState = false;
    /**
     * Shape code sent with teeth-mode events; the mouse handler keeps 113 to 117 and resets any
     * other value to 112 before use.
     */
    private int m_SmileDesignCurrentTeethShape = 113;
    /**
     * Maps each command code (100, 101, 102, 103, 109, 202, 204 to 207) to its button, so other
     * code can find a button by the code its action sends.
     */
    public HashMap<Integer, AbstractButton> m_SmileDesignButtonIds = new HashMap<>();
    
    /**
     * Outer row that centres the teeth and superimposed-image alpha sliders between horizontal
     * glue.
     */
    JPanel m_SmileDesignSliderPanel;
    /**
     * Row holding the simulation alpha and temp sliders, with the last button created placed to
     * their left.
     */
    public JPanel m_SmileDesignSimSliderPanel;
    JPanel m_SmileDesignTeethShadesPanel;
    
    /**
     * Kept so the stripe listener can fetch the pick-colour listener whenever it switches pick
     * mode on or off.
     */
    private ColorSelectionStripe m_SmileDesignColorSelectionStripe;

    
    /**
     * Assigns the listener and slider fields first, because the stripe callbacks and the layout
     * below use them. It then creates the buttons, which each forward their code, and builds the
     * three panels. Every argument is dereferenced, so none may be null, and actionListener must
     * be set before any colour event fires.
     */
    public void createSmileDesignButtons(ActionListener actionListener, JSlider slider, JSlider slider2, JSlider simslider, JSlider tempslider)
    {
        this.m_SmileDesignActionListener = actionListener;
        this.m_SmileDesignSlider = slider;
        this.m_SmileDesignSlider2 = slider2;
        this.m_SmileDesignSliderSim = simslider;
        this.m_SmileDesignSliderTemp = tempslider;
        
        Action action=null;
        boolean isModeButton = false;
        AbstractButton btn = null;        
        
        // The overview button is created only when absent, so repeated calls keep the same
        // instance.
        if(m_OverviewButton==null)
        {
            m_OverviewButton = new JToggleButton();
        }
        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 100);            }
        };  
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_sd_aim_32.png",false),
                ResImg.loadIcon("i_sd_aim_32_s.png",false),
                null,
                ResImg.L_ALIGNMENT, m_SmileDesignButtons, isModeButton, "ResImg.L_ALIGNMENT");
        // Each button is registered under the same code its action passes to onSmileAction, so the
        // map key and the event code always agree.
        m_SmileDesignButtonIds.put(new Integer(100), btn);
        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onCalibrationMode(e); }
        };  
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_measure_calib.png",false),
                ResImg.loadIcon("i_measure_calib_s.png",false),
                null,
                ResImg.TIP_MEASURE_CALIB, m_SmileDesignButtons, isModeButton, "ResImg.TIP_MEASURE_CALIB");
        m_SmileDesignButtonIds.put(new Integer(109), btn);
        // Also stored in the inherited calibration-button field, so calibration mode can reach
        // this button directly.
        m_CalibrationButton = btn;
        
        // Left empty: teeth behaviour comes only from the mouse handler attached below, not from
        // the button's action.
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) 
            { 
            }
        };  
        final boolean SMILEDESIGN_SHAPES = true;
        
        final JToggleButton btnTeeth = addToggleButton(action, 
                ResImg.loadIcon("i_sd_teeth_corner_32.png",false),
                ResImg.loadIcon("i_sd_teeth_corner_32_s.png",false),
                null,
                ResImg.L_TEETH,
                m_SmileDesignButtons, isModeButton, " ResImg.L_TEETH");
        m_SmileDesignButtonIds.put(new Integer(101), btnTeeth);
                
        // A short left click in the button corner toggles the teeth mode; otherwise the teeth library dialog is toggled
        MouseListener ml = new  MouseAdapter() 
        {
            // Time of the last press, used on release to tell a long press (over 500 ms) from a
            // short click.
            long down;
            @Override
            public void mousePressed(MouseEvent me) 
            {
                down = me.getWhen();
                // A left press hides the teeth library dialog at once, before the release decides
                // what happens next.
                if(SwingUtilities.isLeftMouseButton(me) && m_SmileDesignUI != null)
                {
                    m_SmileDesignUI.showTeethLibraryDialog(false);
                }
            }
            @Override
            public void mouseReleased(MouseEvent me) 
            {
                // Because && binds tighter than ||, the library branch runs on a press longer than
                // 500 ms, a release with both x and y past 25 (the lower-right corner of the
                // button), a right button, or a popup trigger. Example: a left click of 200 ms
                // released at (10, 30) fails every test and takes the toggle branch.
                if(me.getWhen()-down>500 || me.getX()>25 && me.getY()>25 || SwingUtilities.isRightMouseButton(me) || me.isPopupTrigger()) 
                {
                    if(m_SmileDesignUI != null)
                    {
                        if(m_SmileDesignUI.isTeethLibraryVisible())
                        {
                            m_SmileDesignUI.showTeethLibraryDialog(false);
                            RxLogWriter.LOG.debug("toggling visible state to false");
                        }
                        else
                        {
                            Frame dlgParent = getDialogParent();
                            // An existing dialog is closed and created again, so the shown dialog
                            // is always freshly built with the current parent frame.
                            if(m_SmileDesignUI.getTeethLibraryDialog() != null)
                            {
                                m_SmileDesignUI.closeTeethLibrary();
                                m_SmileDesignUI.createTeethLibraryDialog(dlgParent);
                            }
                            else
                            {
                                m_SmileDesignUI.createTeethLibraryDialog(dlgParent);
                            }
                            Point loc = new Point();
                            loc = ((Component)me.getSource()).getLocationOnScreen();
                            Rectangle bounds = m_SmileDesignUI.getTeethLibraryDialog().getBounds();
                            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                           
                            // Places the dialog 40 px below the button's top edge and centred on
                            // the button's left x. For a button at x 1000 and a dialog 400 wide,
                            // loc.x becomes 800.
                            loc.y+=40;
                            loc.x = (int)(loc.x-bounds.getWidth()/2.0);
                            
                            //if dialog would go offscreen, shift it before displaying
                            int dx = (int)(loc.x + bounds.getWidth() - screenSize.getWidth());
                            // Only overflow past the right screen edge is corrected. Example:
                            // loc.x 1600, width 400, screen 1920 gives dx 80, so loc.x becomes
                            // 1520 and the right edge meets the screen edge; a negative dx leaves
                            // loc.x as it is.
                            if(dx>0)
                                loc.x -= dx;
                            
                            // Opening the library always selects the teeth button and switches
                            // teeth mode on, rather than toggling it.
                            bTeethHolderButtonState = true;
                            btnTeeth.setSelected(bTeethHolderButtonState);
                            switch(m_SmileDesignCurrentTeethShape)
                            {
                                case 113:
                                case 114:
                                case 115:
                                case 116:
                                case 117:
                                    break;
                                default:
                                    m_SmileDesignCurrentTeethShape = 112;
                                    break;
                            }
                            int state = bTeethHolderButtonState?1:0;
                            RxLogWriter.LOG.debug("       set to:  btn.Selected: "+btnTeeth.isSelected()+" bTeethHolderButtonState: "+bTeethHolderButtonState  +  " state: "+state);
                            // ActionEvent carries the on/off state (1 or 0) in its id and the
                            // shape code in its modifiers; the shape code is also passed as the
                            // command code.
                            onSmileAction(new ActionEvent(btnTeeth, state, btnTeeth.getActionCommand(), m_SmileDesignCurrentTeethShape), m_SmileDesignCurrentTeethShape);
                            Dialog dlg = m_SmileDesignUI.getTeethLibraryDialog();
                            // The location is applied after onSmileAction and just before the
                            // dialog is shown.
                            if(dlg!=null)
                                dlg.setLocation(loc);
                            m_SmileDesignUI.showTeethLibraryDialog(true);
                        }
                    }
                }
                else
                {
                    if(SwingUtilities.isLeftMouseButton(me))
                    {
                        // A plain short left click inverts the button's current selection and
                        // sends the new state with the current shape code.
                        bTeethHolderButtonState = btnTeeth.isSelected();
                        bTeethHolderButtonState = !bTeethHolderButtonState;
                        btnTeeth.setSelected(bTeethHolderButtonState);
                        switch(m_SmileDesignCurrentTeethShape)
                        {
                            case 113:
                            case 114:
                            case 115:
                            case 116:
                            case 117:
                                break;
                            default:
                                m_SmileDesignCurrentTeethShape = 112;
                                break;
                        }
                        int state = bTeethHolderButtonState?1:0;
                        RxLogWriter.LOG.debug("\t\tset to:  btn.Selected: "+btnTeeth.isSelected()+" bTeethHolderButtonState: "+bTeethHolderButtonState  +  " state: "+state);
                        onSmileAction(new ActionEvent(btnTeeth, state, btnTeeth.getActionCommand(), m_SmileDesignCurrentTeethShape), m_SmileDesignCurrentTeethShape);
                    }                    
                }
            }
        };
        // The handler is handed over through a client property instead of addMouseListener, so it
        // runs only where that property is read. The companion flag is set to false.
        btnTeeth.putClientProperty("Romexis.cornerMenu", ml);
        btnTeeth.putClientProperty("Romexis.cornerMenu.unset", new Boolean(false));
        
                
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 102);            }
        };        
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_sd_smile_area_32.png",false),
                ResImg.loadIcon("i_sd_smile_area_32_s.png",false),
                null,
                ResImg.L_SMILEAREA, m_SmileDesignButtons, isModeButton, "ResImg.L_SMILEAREA");
        m_SmileDesignButtonIds.put(new Integer(102), btn);

        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 103);            }
        };        
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_sd_superimposed_image_32.png",false),
                ResImg.loadIcon("i_sd_superimposed_image_32_s.png",false),
                null,
                ResImg.L_IO_IMAGE_IMPORT, m_SmileDesignButtons, isModeButton, "ResImg.L_IO_IMAGE_IMPORT");
        m_SmileDesignButtonIds.put(new Integer(103), btn);


        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 104);            }
        };        

        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 202);            }
        };    
        
        // Passed a null list and then added by hand, so the clone brush still lands in
        // m_SmileDesignButtons in creation order.
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_clone_brush.png",false),
                ResImg.loadIcon("i_clone_brush_s.png",false),
                null,
                ResImg.L_CLONE_BRUSH, null, false, "ResImg.L_CLONE_BRUSH");
        
        m_SmileDesignButtonIds.put(new Integer(202), btn);
        m_SmileDesignButtons.add(btn);
        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 204);            }
        };        
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_pf_undo.png",false),
                ResImg.loadIcon("i_pf_undo_s.png",false),
                null,
                ResImg.L_EDIT_UNDO, m_SmileDesignButtons, false, "ResImg.L_EDIT_UNDO");
        m_SmileDesignButtonIds.put(new Integer(204), btn);

        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 205);            }
        };        
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_pf_trim_redo.png",false), 
                ResImg.loadIcon("i_pf_redo_s.png",false), 
                null,
                ResImg.L_EDIT_REDO, m_SmileDesignButtons, false, " ResImg.L_EDIT_REDO");
        m_SmileDesignButtonIds.put(new Integer(205), btn);

        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 206);            }
        };        
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_edit_undo_list.png",false), 
                ResImg.loadIcon("i_edit_undo_list_s.png",false), 
                null,
                ResBase.L_UNDO_HISTORY, m_SmileDesignButtons, false, "ResBase.L_UNDO_HISTORY");
        m_SmileDesignButtonIds.put(new Integer(206), btn);
        
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) { onSmileAction(e, 207);            }
        };        
        btn = addToggleButton(action, 
                ResImg.loadIcon("i_autoalign.png",false), 
                ResImg.loadIcon("i_autoalign_s.png",false), 
                null,
                "Auto Align", m_SmileDesignButtons, false, "Auto Align");
        // Auto Align is the last button created, so btn still refers to it when the simulation
        // panel is built below.
        m_SmileDesignButtonIds.put(new Integer(207), btn);
        

 
        m_DrawingButtons.remove(m_DeleteAnnotationButton);
      
        // Add sliders panel
        final int buttonsPerRow = 5;
        
        m_MainPanel.setOpaque(false);
        // Only the width of the main panel's preferred size survives; the height is replaced by
        // the first slider's preferred height and is reused for all four sliders.
        Dimension d = m_MainPanel.getPreferredSize();
        d.height = (int)slider.getPreferredSize().getHeight();
            
        ImageIcon slider1Icon = ResImg.loadIcon("i_slider_teeth.png",false);
        ImageIcon slider2Icon = ResImg.loadIcon("i_slider_superimposed_20.png",false);
        ImageIcon sliderSimIcon = ResImg.loadIcon("i_slider_teeth_sim.png",false);
        ImageIcon sliderTempIcon = ResImg.loadIcon("i_slider_teeth_tem.png",false);
                
                // Setting minimum, preferred and maximum to the same 150-pixel size stops
                // BoxLayout from stretching or shrinking the slider.
                Dimension max = new Dimension(150, d.height);
                slider.setMinimumSize(max);
                slider.setPreferredSize(max);
                slider.setMaximumSize(max);
                slider.setSize(max);
                
                max = new Dimension(150, d.height);
                slider2.setMinimumSize(max);
                slider2.setPreferredSize(max);
                slider2.setMaximumSize(max);
                slider2.setSize(max);

        
        m_SmileDesignSliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_SmileDesignSliderPanel.setAlignmentX(0.5f);
        
                m_SmileDesignSliderPanel.setBackground(LAFConstants.BACKGROUND);
                m_SmileDesignSliderPanel.setOpaque(false);
               
        // Teeth transparency
        JPanel teethAlphaSliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            teethAlphaSliderPanel.setOpaque(false);
            teethAlphaSliderPanel.setAlignmentX(0.5f);
            teethAlphaSliderPanel.setAlignmentY(0.5f);

            JLabel slider1Label = new JLabel(slider1Icon);
                    slider1Label.setBackground(LAFConstants.BACKGROUND);
                    slider1Label.setOpaque(false);
            teethAlphaSliderPanel.add(slider1Label);
            teethAlphaSliderPanel.add(slider);
               
        JPanel intraAlphaSliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
                intraAlphaSliderPanel.setOpaque(false);
                intraAlphaSliderPanel.setAlignmentX(0.5f);
                intraAlphaSliderPanel.setAlignmentY(0.5f);

            JLabel slider2Label = new JLabel(slider2Icon);
                    slider2Label.setBackground(LAFConstants.BACKGROUND);
                    slider2Label.setOpaque(false);
            intraAlphaSliderPanel.add(slider2Label);
            intraAlphaSliderPanel.add(slider2);
       
        // Stacks the teeth row above the superimposed-image row; the glue on both sides centres
        // this column in the outer row.
        JPanel m_SmileDesignSliderPanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            m_SmileDesignSliderPanel2.setBackground(LAFConstants.BACKGROUND);
            m_SmileDesignSliderPanel2.setOpaque(false);
            m_SmileDesignSliderPanel2.add(teethAlphaSliderPanel);
            m_SmileDesignSliderPanel2.add(intraAlphaSliderPanel);
        m_SmileDesignSliderPanel.add(Box.createHorizontalGlue());
        m_SmileDesignSliderPanel.add(m_SmileDesignSliderPanel2);
        m_SmileDesignSliderPanel.add(Box.createHorizontalGlue());
        
        
        m_SmileDesignSimSliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            m_SmileDesignSimSliderPanel.setAlignmentX(0.5f);
            m_SmileDesignSimSliderPanel.setBackground(LAFConstants.BACKGROUND);
            m_SmileDesignSimSliderPanel.setOpaque(false);
               
        // Simulation teeth transparency
        JPanel simAlphaSliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            simAlphaSliderPanel.setOpaque(false);
            simAlphaSliderPanel.setAlignmentX(0.5f);
            simAlphaSliderPanel.setAlignmentY(0.5f);
            
                // Same fixed 150-pixel size as the first two sliders, so all four rows line up.
                max = new Dimension(150, d.height);
                simslider.setMinimumSize(max);
                simslider.setPreferredSize(max);
                simslider.setMaximumSize(max);
                simslider.setSize(max);

            JLabel sliderSimLabel = new JLabel(sliderSimIcon);
                    sliderSimLabel.setBackground(LAFConstants.BACKGROUND);
                    sliderSimLabel.setOpaque(false);
            simAlphaSliderPanel.add(sliderSimLabel);
            simAlphaSliderPanel.add(simslider);
               
        JPanel simTempSliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            simTempSliderPanel.setOpaque(false);
            simTempSliderPanel.setAlignmentX(0.5f);
            simTempSliderPanel.setAlignmentY(0.5f);
            
                max = new Dimension(150, d.height);
                tempslider.setMinimumSize(max);
                tempslider.setPreferredSize(max);
                tempslider.setMaximumSize(max);
                tempslider.setSize(max);

            
            JLabel sliderTempLabel = new JLabel(sliderTempIcon);
                    sliderTempLabel.setBackground(LAFConstants.BACKGROUND);
                    sliderTempLabel.setOpaque(false);
            simTempSliderPanel.add(sliderTempLabel);
            simTempSliderPanel.add(tempslider);
       
        JPanel m_SmileDesignSimSliderPanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            m_SmileDesignSimSliderPanel2.setBackground(LAFConstants.BACKGROUND);
            m_SmileDesignSimSliderPanel2.setOpaque(false);
       
        // Column that holds btn (the Auto Align button) below a 4-pixel spacer, which moves it
        // down beside the two slider rows.
        JPanel m_SmileDesignSimSliderPanel3 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            m_SmileDesignSimSliderPanel3.setOpaque(false);
            m_SmileDesignSimSliderPanel3.add(Box.createRigidArea(new Dimension(4,4) ));
            m_SmileDesignSimSliderPanel3.add(btn);
            
            m_SmileDesignSimSliderPanel2.add(simAlphaSliderPanel);
            m_SmileDesignSimSliderPanel2.add(simTempSliderPanel);
            
        m_SmileDesignSimSliderPanel.add(Box.createHorizontalGlue());
        m_SmileDesignSimSliderPanel.add(m_SmileDesignSimSliderPanel3);
        // The 8-pixel rigid areas keep the button column and the slider column apart and keep the
        // sliders off the trailing glue.
        m_SmileDesignSimSliderPanel.add(Box.createRigidArea(new Dimension(8,8) ));
        m_SmileDesignSimSliderPanel.add(m_SmileDesignSimSliderPanel2);
        m_SmileDesignSimSliderPanel.add(Box.createRigidArea(new Dimension(8,8) ));
        m_SmileDesignSimSliderPanel.add(Box.createHorizontalGlue());
        
        
        ColorSelectionStripe stripe = new ColorSelectionStripe();
        m_SmileDesignColorSelectionStripe = stripe;
        stripe.setListener(new ChangeListener() 
        {
            @Override
            public void stateChanged(ChangeEvent e) 
            {
                // The event source is cast to ColorSelectionAction, so the stripe must fire with
                // that type as source. Its actionType chooses one of three cases.
                ColorSelectionStripe.ColorSelectionAction selection = (ColorSelectionStripe.ColorSelectionAction) e.getSource();
                
                switch(selection.actionType)
                {
                    case 1:
                    {
                        // Case 1 is a chosen colour; items with a null colour are only logged and
                        // send no event.
                        Object newColor = selection.value;
                        ColorSelectionStripe.ColorItem item = (ColorSelectionStripe.ColorItem)newColor;
                        
                        if(item != null && item.color != null)
                        {
                            // Sends id 201 with the item as source, its title as command and
                            // modifiers 3. invokeLater delivers it after the current event
                            // finishes, while pick mode is switched off at once.
                            final ActionEvent e2 = new ActionEvent(item, 201, item.title, 3); 
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    m_SmileDesignActionListener.actionPerformed(e2);
                                }
                            });
                            
                            onPickColorMode(false, m_SmileDesignColorSelectionStripe.getPickColorListener());
                        }
                        else
                        {
                            RxLogWriter.LOG.debug("MainImageFrame - new color: null");
                        }
                        break;
                    }
                    case 2:
                    {
                        RxLogWriter.LOG.debug("MainImageFrame got ON_PICKCOLOR_BUTTON_ON");
                        onPickColorMode(true, m_SmileDesignColorSelectionStripe.getPickColorListener());
                        // Here this is the anonymous ChangeListener, not the frame, so the event's
                        // source is the listener object. Pick mode is switched on at once, and the
                        // id 118 event follows later on the event thread.
                        final ActionEvent e2 = new ActionEvent(this, 118, "ON_PICKCOLOR_BUTTON_ON", 1);
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                m_SmileDesignActionListener.actionPerformed(e2);
                            }
                        });

                        break;
                    }
                    case 3:
                    {
                        RxLogWriter.LOG.debug("MainImageFrame got ON_PICKCOLOR_BUTTON_OFF");
                        onPickColorMode(false, m_SmileDesignColorSelectionStripe.getPickColorListener());
                        // Mirrors case 2 with command ON_PICKCOLOR_BUTTON_OFF and modifiers 2,
                        // after pick mode has been switched off.
                        final ActionEvent e2 = new ActionEvent(this, 118, "ON_PICKCOLOR_BUTTON_OFF", 2);
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                m_SmileDesignActionListener.actionPerformed(e2);
                            }
                        });

                        break;
                    }
                    // Any other actionType is ignored.
                    default:
                        break;
                }
            }
        });
        JPanel teethShadesInnerPanel = stripe.getMainPanel();
        JPanel m_SmileDesignTeethShadesPanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            m_SmileDesignTeethShadesPanel2.setBackground(LAFConstants.BACKGROUND);
            m_SmileDesignTeethShadesPanel2.setOpaque(false);
             
            // Vertical glue above and below centres the stripe's own panel inside this column.
            m_SmileDesignTeethShadesPanel2.add(Box.createVerticalGlue());
            m_SmileDesignTeethShadesPanel2.add(teethShadesInnerPanel);
            m_SmileDesignTeethShadesPanel2.add(Box.createVerticalGlue());
            
        // Outer row for the tooth-shade stripe, centred on the x axis like the two slider rows.
        m_SmileDesignTeethShadesPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            m_SmileDesignTeethShadesPanel.setAlignmentX(0.5f);
            m_SmileDesignTeethShadesPanel.setBackground(LAFConstants.BACKGROUND);
            m_SmileDesignTeethShadesPanel.setOpaque(false);
            m_SmileDesignTeethShadesPanel.add(m_SmileDesignTeethShadesPanel2);
    }
}
