/*
 * Builds and drives a panoramic editing screen for a 3D volume. Two scroll panels keyed "PS" and
 * "PA" sit side by side in an upper split pane. A panoramic scroll panel keyed "PP" sits below
 * them, split against an optional 3D renderer panel. A side control panel holds collapsible groups
 * that a PanelFiFo opens and closes by index 0 to 4. The class listens for action-mode, slice,
 * module and image change events from the shared ActionController and ImageController, and turns
 * them into divider moves, control updates and generation-state switches. Maximize states are
 * never kept as separate flags; they are read from divider positions (0 or the maximum location),
 * so property-change listeners attached in setSizes re-sync buttons and scroll bars whenever a
 * divider moves. Views are written as ViewAttrib records by getViewAttributes and read back by
 * setView with the same attribute ids and module keys.
 */
package torrotor.panoramic;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.res.img.ResImg;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.RenderMode;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;

import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.Model2D;
import sellemex.melmetra.View3d;
import sellemex.melmetra.ViewAttrib;

//----------------------------------------------------------------------------
/** Implementation for Panoramic editing.
 *
 * The sagittal (PS) and axial (PA) scroll panels are shown side by side in an
 * upper split pane. Below them the panoramic scroll panel (PP) is shown,
 * optionally next to the 3D renderer panel in a lower split pane.
 **/
//----------------------------------------------------------------------------
public class PanoramicUI extends AbstractUI implements ActionModeChangeListener,
                                                       ModuleChangeListener,
                                                       SliceChangeListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Scroll panel for module key "PA". It is the right component of the upper split pane, so it
     * fills the upper row when that divider is at 0.
     */
    private ScrollPanel m_PanelAS;
    /**
     * Scroll panel for module key "PS". It is the left component of the upper split pane, so it
     * fills the upper row when that divider is at its maximum location.
     */
    private ScrollPanel m_PanelSS;
    /**
     * Panoramic scroll panel for module key "PP". It is the left half of the lower split pane, or
     * the bottom of the center split pane when there is no renderer.
     */
    private PanoramicScrollPanel m_PanelPS;
    /**
     * Holder for the renderer. The renderer component is added here only while this UI is the
     * current module, and removed again when another module becomes current.
     */
    private JPanel m_PanelR;

    /**
     * Listeners that exist only when a renderer panel is present. setSizes attaches them after it
     * has placed the initial divider locations.
     */
    private PropertyChangeListener m_UpperPanelListener;
    private PropertyChangeListener m_LowerPanelListener;
    private PropertyChangeListener m_CenterPanelListener;

    /**
     * Empty filler panels added left and right of the center split pane in the X-axis box layout.
     */
    private JPanel m_BufferPanelLeft;
    private JPanel m_BufferPanelRight;
    /**
     * Wrapped panoramic control group and its clickable label, registered in the PanelFiFo under
     * index 2.
     */
    private JPanel m_PanPanel;
    private JPanel m_PanLabelPanel;

    protected boolean bPanoramicRenderSlidersOn = false;

    //----------------------------------------------------------------------------
    /** Constructor.
     */
    //----------------------------------------------------------------------------
    public PanoramicUI( Frame owner,
                        boolean enableRenderer,
                        RendererPanelRT rendererPanel,
                        Img3DModule img3DModule,
                        ImageController imageController,
                        ActionController actionController)
    {
        // The panoramic orientations from the image controller go to the base class. This class
        // later drives only m_Orientations[0].
        super( owner,
               imageController.getPanoramicOrientations(),
               enableRenderer,
               rendererPanel,
               img3DModule,
               imageController,
               actionController);

        // The FiFo must exist before createGUI runs, because createGUI registers each control
        // group in it by index.
        m_PanelFiFo = new PanelFiFo(true);
        createGUI();
        // Runs only after createGUI has built every panel and control.
        img3DModule.loadSecondaryModuleLocalSettings();
    }

    //----------------------------------------------------------------------------
    /** Returns the user interface identification string for this module.
     * @return user interface identification string
     */
    //----------------------------------------------------------------------------
     @Override
     public String getUIKey()
     {
         // UI key used for every controller registration and event in this class. The sub-panels
         // use their own keys "PA", "PS" and "PP", which Constant3D.getUIKey maps back to this key
         // when restore events are handled.
         return "P";
     }

     //----------------------------------------------------------------------------
     /**
      * Returns view attributes of this module and if needed subviewoptions of this module
      * @param viewId the viewID in the database
      * @param includeRenderer to true if renderer component settings should be added
      */
     @Override
     public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer)
     {
         // Collects the attributes that setView reads back. Per the comments below, ids 2/3 are
         // the data range min/max under the UI key, 4/5 are thickness/distance per sub-key, 1 is
         // the panoramic curve id, 6/7 are panel count and row count, 30/31 are auto-adjust and
         // autofocus stored as 1/0, and 22 is sharpen.
         LinkedList<ViewAttrib> attributes = new LinkedList<>();
         ViewAttrib viewAttr;

         // GeneralInfo - data range:
         viewAttr = createViewAttrib( viewId, 2,   getUIKey(), m_Controller.getDataRangeMin(getUIKey()));
         attributes.add(viewAttr);
         viewAttr = createViewAttrib( viewId, 3,   getUIKey(), m_Controller.getDataRangeMax(getUIKey()));
         attributes.add(viewAttr);
         // GeneralInfo - thickness and distance:
         viewAttr = createViewAttrib( viewId, 4,  "PA", Double.valueOf( m_DecimalFormat.format(m_Controller.getThickness("PA"))).doubleValue());
         attributes.add(viewAttr);
         viewAttr = createViewAttrib( viewId, 5,  "PA", Double.valueOf( m_DecimalFormat.format(m_Controller.getDistance("PA"))).doubleValue());
         attributes.add(viewAttr);

         viewAttr = createViewAttrib( viewId, 4,  "PS", Double.valueOf( m_DecimalFormat.format(m_Controller.getThickness("PS"))).doubleValue());
         attributes.add(viewAttr);
         viewAttr = createViewAttrib( viewId, 5,  "PS", Double.valueOf( m_DecimalFormat.format(m_Controller.getDistance("PS"))).doubleValue());
         attributes.add(viewAttr);

         // Panoramic specific attributes
         viewAttr = createViewAttrib( viewId, 1,  "PP", m_Controller.getCurrentPanoramicId(getUIKey()));
         attributes.add(viewAttr);
         viewAttr = createViewAttrib( viewId, 4,  "PP", Double.valueOf( m_DecimalFormat.format(m_Controller.getThickness("PP"))).doubleValue());
         attributes.add(viewAttr);
         viewAttr = createViewAttrib( viewId, 5,   "PP", Double.valueOf( m_DecimalFormat.format(m_Controller.getDistance("PP"))).doubleValue());
         attributes.add(viewAttr);
         // grid sizes
         viewAttr = createViewAttrib( viewId, 6,    "PA", m_PanelAS.getPanelCnt());
         attributes.add(viewAttr);
         viewAttr = createViewAttrib( viewId, 7,   "PA", m_PanelAS.getRowCnt());
         attributes.add(viewAttr);
         viewAttr = createViewAttrib( viewId, 6,   "PS", m_PanelSS.getPanelCnt());
         attributes.add(viewAttr);
         viewAttr = createViewAttrib( viewId, 7,   "PS", m_PanelSS.getRowCnt());
         attributes.add(viewAttr);
         viewAttr = createViewAttrib( viewId, 6,   "PP", m_PanelPS.getPanelCnt());
         attributes.add(viewAttr);
         viewAttr = createViewAttrib( viewId, 7,   "PP", m_PanelPS.getRowCnt());
         attributes.add(viewAttr);
         // Booleans are stored as 1 or 0. On restore, any non-zero value of 30 counts as true, but
         // 31 counts as true only when it equals 1.
         viewAttr = createViewAttrib( viewId, 30, "PP", m_Controller.getPanoramicAutoAdjust(getUIKey()) ? 1 : 0 );
         attributes.add(viewAttr);
         viewAttr = createViewAttrib( viewId, 31, "PP", m_Controller.getPanoramicAutofocus(getUIKey())? 1 : 0 );
         attributes.add(viewAttr);
         // Sharpen is written only when non-zero. setView defaults a missing attribute 22 to 0, so
         // a zero sharpen still round-trips.
         if( m_ImageController.getSharpen() != 0)
         {
             viewAttr = createViewAttrib( viewId, 22, getUIKey(), m_ImageController.getSharpen());
             attributes.add(viewAttr);
         }
         // Renderer settings are added only when the caller asks for them and a renderer exists.
         // The view stored on image event 4 passes false here.
         if(includeRenderer)
         {
             if(m_RendererPanel != null)
             {
                 getRendViewAttributes(viewId, attributes);
             }
         }
         // Sub-view attributes for all three panels are appended last, so they follow the main
         // attributes in the list.
         String[] moduleKeys = {"PP", "PS", "PA"};
         attributes.addAll(getViewSubAttributes(viewId, moduleKeys));
         return attributes;
     }

    //----------------------------------------------------------------------------
    /** Create GUI components and add listeners.
     */
    //----------------------------------------------------------------------------
    private void createGUI()
    {
        // X-axis box layout places the left buffer, the center split pane and the right buffer in
        // a row.
        setLayout( new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground( LAFConstants.PANEL_BACKGROUND_DARK);

        // All listeners in this method are registered under the same UI key. A slice or mode event
        // fired for this UI therefore reaches this class, all three scroll panels and, when
        // registered, the renderer.
        m_Controller.addModeChangeListener(getUIKey(),this);
        m_Controller.addSliceChangeListener(getUIKey(),this);

        // Each scroll panel is also a slice listener, so it follows slice changes made elsewhere.
        m_PanelSS = new ScrollPanel( this, m_ImageController, m_Controller, "PS");
        m_Controller.addSliceChangeListener( getUIKey(), m_PanelSS);

        m_PanelAS = new ScrollPanel( this, m_ImageController, m_Controller, "PA");
        m_Controller.addSliceChangeListener( getUIKey(), m_PanelAS);

        // PS on the left and PA on the right; axialIsMaximized and sagittalIsMaximized depend on
        // this order.
        m_UpperPanel = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT,
                                            m_PanelSS, m_PanelAS);
        m_UpperPanel.setOneTouchExpandable( true);
        m_UpperPanel.setDividerLocation( 0.5);
        m_UpperPanel.setDividerSize( m_DividerSize);
        m_UpperPanel.setBorder( null);

        m_PanelPS = new PanoramicScrollPanel( m_ImageController, this, m_Controller, "PP");
        m_Controller.addSliceChangeListener( getUIKey(), m_PanelPS);

        // Renderer listeners are registered only if the Java3D Canvas3D class can be loaded. If it
        // cannot, the Throwable is logged, but m_RendererPanel keeps its value, so the renderer
        // layout below is still built when it is non-null.
        if( m_RendereringEnabled)
        {
            try
            {
                Class.forName("javax.media.j3d.Canvas3D");
                m_Controller.addSliceChangeListener( getUIKey(), m_RendererPanel);
                m_Controller.addModeChangeListener( getUIKey(), m_RendererPanel);
                m_Controller.addAnnotationChangeListener( getUIKey(), m_RendererPanel);

                m_ImageController.addImageChangeListener( m_RendererPanel);
            }
            catch (Throwable t)
            {
                // class not available
                RxLogWriter.LOG.debug("Java3D Init Error");
                RxLogWriter.LOG.error(t);
            }
        }
        if( m_RendererPanel != null)
        {
            // Restores the pre-maximize dividers. Generation is switched back on through
            // invokeLater, so it runs after events already queued on the event dispatch thread.
            m_ActionRestore = new AbstractAction()
            {
                public void actionPerformed( ActionEvent e)
                {
                    restore();
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            // The literal "P" equals getUIKey().
                            m_Controller.setGenerationState("P", true);
                        }
                    });
                }
            };
            // Maximizes the renderer by collapsing the center and lower dividers to 0, which is
            // the state rendIsMaximized tests. The m_IsMaximized guard stops a second click from
            // overwriting the saved locations with the collapsed ones.
            m_ActionMaxR = new AbstractAction()
            {
                public void actionPerformed( ActionEvent e)
                {
                    if (!m_IsMaximized)
                    {
                        m_IsMaximized = true;
                        // The current locations must be saved before they are zeroed, because
                        // restore() moves the dividers back to them.
                        m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                        m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                        m_CenterPanel.setDividerLocation( 0);
                        m_LowerPanel.setDividerLocation(0);
                        m_RendererPanel.setIsMaximized(true);
                        // Opens control group 3, the renderer controls, together with the
                        // maximized view.
                        m_PanelFiFo.open( 3);
                        m_RendererPanel.setVisible( true);
                        // The canvas becomes a square of the center height less 8; for example, a
                        // height of 808 gives an 800x800 canvas.
                        int max = m_CenterPanel.getHeight() - 8;
                        m_RendererPanel.setCanvasSize(new Dimension(max,max));
                        m_ShowRendButton.setSelected( true);
                    }
                }
            };
            // Empty holder; moduleChangePerformed adds the actual renderer component when this UI
            // becomes current.
            m_PanelR = createRendPanel(false);

            m_LowerPanel = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT,
                                           m_PanelPS, m_PanelR);
            // Zero minimum and maximum sizes let the divider move fully to the right, because
            // JSplitPane respects component minimum sizes when it places the divider. This is how
            // the renderer is hidden.
            m_LowerPanel.getRightComponent().setMaximumSize(new Dimension(0,0));
            m_LowerPanel.getRightComponent().setMinimumSize(new Dimension(0,0));

            m_LowerPanel.setOneTouchExpandable( true);
            m_LowerPanel.setBackground( LAFConstants.PANEL_BACKGROUND_DARK);
            m_LowerPanel.setDividerLocation( 0.5);
            m_LowerPanel.setDividerSize( m_DividerSize);

            // The center split has the upper row on top and the lower row below. Divider 0 gives
            // the whole area to the lower row; the maximum location gives it to the upper row.
            m_CenterPanel = new JSplitPane( JSplitPane.VERTICAL_SPLIT,
                                            m_UpperPanel, m_LowerPanel);

            // Clears both maximize buttons first, then sets only the button of the panel that now
            // fills the view, so at most one of them is shown as maximized.
            m_UpperPanelListener = new PropertyChangeListener()
            {
               public void propertyChange(PropertyChangeEvent evt)
               {
                   m_PanelSS.setMaximizeButtonState( false);
                   m_PanelAS.setMaximizeButtonState( false);
                   if( axialIsMaximized())
                   {
                        m_PanelAS.setMaximizeButtonState(true);
                   }
                   else if( sagittalIsMaximized())
                   {
                       m_PanelSS.setMaximizeButtonState(true);
                   }
                   setScrollBarVisibleState();
               }
            };

            // Resets the maximize flags and then re-derives them from the new divider positions. A
            // divider within 50 px of the right end snaps to the end and counts as a hidden
            // renderer; for example, with a maximum of 1000 a drop at 960 (above 950) snaps to
            // 1000.
            m_LowerPanelListener = new PropertyChangeListener()
            {
               public void propertyChange(PropertyChangeEvent evt)
               {
                   m_PanelPS.setMaximizeButtonState(false);
                   m_RendererPanel.setIsMaximized( false);
                   m_IsMaximized = false;
                   if( m_LowerPanel.getDividerLocation() > getMaxLowerLocation()-50)
                   {
                       // Setting the divider here fires this listener again. On that second pass
                       // the location equals the maximum, so this check stops any further
                       // snapping.
                       if( m_LowerPanel.getDividerLocation() != getMaxLowerLocation())
                       {
                           m_LowerPanel.setDividerLocation( getMaxLowerLocation());
                       }
                       m_ShowRendButton.setSelected( false);
                       if( panoramicIsMaximized())
                       {
                           m_PanelPS.setMaximizeButtonState(true);
                       }
                   }
                   else
                   {
                       // The renderer is shown as visible unless the upper row currently fills the
                       // center pane.
                       if( m_CenterPanel.getDividerLocation() != getMaxCenterLocation())
                       {
                           m_ShowRendButton.setSelected( true);

                           m_RendererPanel.setVisible( true);
                       }
                       if( rendIsMaximized())
                       {
                            m_RendererPanel.setIsMaximized( true);
                            m_IsMaximized = true;
                       }
                   }
                   setScrollBarVisibleState();
               }
            };

            // Same reset as the lower listener. When the center divider is at its maximum the
            // lower row is hidden, so the render button is cleared. Otherwise the button and
            // maximize states follow the lower divider.
            m_CenterPanelListener = new PropertyChangeListener()
            {
               public void propertyChange(PropertyChangeEvent evt)
               {
                   m_PanelPS.setMaximizeButtonState(false);
                   m_RendererPanel.setIsMaximized( false);
                   m_IsMaximized = false;

                   if( m_CenterPanel.getDividerLocation() == getMaxCenterLocation())
                   {
                       m_ShowRendButton.setSelected( false);
                   }
                   else
                   {
                       if( m_LowerPanel.getDividerLocation() != getMaxLowerLocation())
                       {
                           m_ShowRendButton.setSelected( true);
                       }
                       if( panoramicIsMaximized())
                       {
                           m_PanelPS.setMaximizeButtonState(true);
                       }
                       else if( rendIsMaximized())
                       {
                            m_RendererPanel.setIsMaximized( true);
                            m_IsMaximized = true;
                       }
                   }
                   setScrollBarVisibleState();
               }
            };
        }
        else
        {
            // Without a renderer, PP is placed directly under the upper row and m_LowerPanel stays
            // null. imageChangePerformed checks for that null.
            m_CenterPanel = new JSplitPane( JSplitPane.VERTICAL_SPLIT,
                                            m_UpperPanel, m_PanelPS);
        }
        m_CenterPanel.setBackground( LAFConstants.PANEL_BACKGROUND_DARK);
        m_CenterPanel.setOneTouchExpandable( true);
        m_CenterPanel.setDividerLocation( 0.5);
        m_CenterPanel.setDividerSize( m_DividerSize);

        // Display two buffer panels left and right of the divided left and right panels in order to utilize the available space of the most left
        // and most right area
        m_BufferPanelLeft = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS);
        m_BufferPanelLeft.setBackground( LAFConstants.PANEL_BACKGROUND_DARK);

        m_BufferPanelRight = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS);
        m_BufferPanelRight.setBackground( LAFConstants.PANEL_BACKGROUND_DARK);

        // Add order sets the left-to-right placement in the X-axis layout.
        add( m_BufferPanelLeft);
        add( m_CenterPanel);
        add( m_BufferPanelRight);
        // Vertical stack of label and panel pairs. It is handed to the module and registered as
        // the main toolbar for this screen.
        m_ControlPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS);

        m_ControlPanel.setBackground(LAFConstants.grey7);
        Border inner  = new RoundedBorder(10, 1.5f, LAFConstants.TOOLBAR_BORDER_DARK);
        Border outer = BorderFactory.createEmptyBorder(0, 3, 0, 2);
        m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(outer,inner));
        m_Img3DModule.setControlPanel( getUIKey(), m_ControlPanel);
        RomexisToolBar.registerMainToolBar( m_ControlPanel, RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_PANORAMIC, "3D Panoramic");

        // The panel is wrapped after it is created, so the wrapper, not the inner panel, is what
        // the FiFo and the label listener see.
        m_AdjustPanel = createAdjustPanel();
        m_AdjustPanel = UITools.wrapInStrutPanel( m_AdjustPanel);
        m_AdjustLabelPanel = getExpandLabelPanel( ResImg3D.L_ADJUST, true);
        m_AdjustLabelPanel.addMouseListener( new MouseAdapter()
        {
            public void mousePressed( MouseEvent me)
            {
                // A click closes an open group at any time, but opens a closed group only when an
                // image is available.
                if( m_AdjustPanel.isVisible())
                {
                    m_PanelFiFo.close( 0);
                }
                else if( m_ImageController.imageAvailable())
                {
                    m_PanelFiFo.open( 0);
                }
            }
        });
        // The index given here must match the index used in every open and close call for this
        // group; the adjust group uses 0.
        m_PanelFiFo.addElement(0, m_AdjustPanel, m_AdjustLabelPanel, 18, false);
        // Starts hidden; openDefaultPanels opens it once an image is shown.
        m_AdjustPanel.setVisible(false);

        m_ControlPanel.add(m_AdjustLabelPanel);
        m_ControlPanel.add(m_AdjustPanel);
        m_ControlPanel.add(Box.createVerticalStrut(2));

        // Annotation tools group, registered under FiFo index 1 below.
        m_AnnotationsPanel = createAnnotationToolPanel( RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_PANORAMIC,
                                                        RomexisToolBar.TOOLBAR_SUB_3DIMAGING_PANORAMIC_S2);
        m_AnnotationsPanel   = UITools.wrapInStrutPanel( m_AnnotationsPanel);
        m_ToolsLabelPanel = getExpandLabelPanel( ResImg.L_ANNOTATION, true);
        m_ToolsLabelPanel.addMouseListener( new MouseAdapter()
        {
            public void mousePressed( MouseEvent me)
            {
                if( m_AnnotationsPanel.isVisible())
                {
                    m_PanelFiFo.close( 1);
                }
                else if( m_ImageController.imageAvailable())
                {
                    m_PanelFiFo.open( 1);
                }
            }
        });
        m_PanelFiFo.addElement(1, m_AnnotationsPanel, m_ToolsLabelPanel, 18, false);
        m_AnnotationsPanel.setVisible(false);

        m_ControlPanel.add(m_ToolsLabelPanel);
        m_ControlPanel.add(m_AnnotationsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(2));

        //Start Panoramic Button, labelled as curved reformat in medical mode
        m_PanLabelPanel = getExpandLabelPanel( RxProperties.getBoolProperty( RxProperties.KEY_B_IS_MEDICAL) ? ResImg3D.L_CURVED_REF : ResImg3D.L_PANORAMIC, false);
        m_PanPanel = createPanoramicPanel(
                RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_PANORAMIC,
                RomexisToolBar.TOOLBAR_SUB_3DIMAGING_PANORAMIC_S3);
        // Reassigned to the wrapper before the visibility call and the listener, so both act on
        // the wrapper.
        m_PanPanel = UITools.wrapInStrutPanel( m_PanPanel);
        m_PanPanel.setVisible( false);
        m_PanLabelPanel.addMouseListener( new MouseAdapter()
        {
            public void mousePressed( MouseEvent me)
            {
                if( m_PanPanel.isVisible())
                {
                    m_PanelFiFo.close( 2);
                }
                else if( m_ImageController.imageAvailable())
                {
                    m_PanelFiFo.open( 2);
                }
            }
        });
        // Panoramic group under FiFo index 2.
        m_PanelFiFo.addElement(2, m_PanPanel, m_PanLabelPanel, 18, false);
        m_ControlPanel.add( m_PanLabelPanel);
        m_ControlPanel.add( m_PanPanel);
        m_ControlPanel.add( Box.createVerticalStrut( 2));
        //End Panoramic Button

        //Start Renderer Button
        if( m_RendererPanel != null)
        {
            m_RendLabelPanel = getExpandLabelPanel( ResImg3D.L_3D_RENDERING, true);
            m_RendPanel = createRendCntlPanel( false);
            m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
            m_RendPanel.add(m_RendSettingsSelectionPanel, 0);
            m_RendPanel.add(Box.createVerticalStrut(2), 1);
            m_RendPanel = UITools.wrapInStrutPanel( m_RendPanel);

            m_RendLabelPanel.addMouseListener( new MouseAdapter()
            {
                public void mousePressed( MouseEvent me)
                {
                    if( m_RendPanel.isVisible())
                    {
                        m_PanelFiFo.close( 3);
                    }
                    else if( m_ImageController.imageAvailable())
                    {
                        m_PanelFiFo.open( 3);
                    }
                }
            });
            m_PanelFiFo.addElement(3, m_RendPanel, m_RendLabelPanel, 18, false);

            m_ControlPanel.add(m_RendLabelPanel);
            m_ControlPanel.add(m_RendPanel);
            m_ControlPanel.add( Box.createVerticalStrut(2));
        }
        //End Renderer Button

        //Start Object Button
        addObjectBrowserGroup( 4);

        //--------------------------------------------------------------------
        // change listener for the window slider
        //--------------------------------------------------------------------
        m_WindowSliderChangeListener = new ChangeListener()
        {
            // Takes the new window from the label update and the current level from the
            // controller, then rebuilds the lookup table and notifies listeners that it changed.
            public void stateChanged( ChangeEvent e)
            {
                int window = updateWindowLabel();

                int level = m_ImageController.getLevelValue();
                m_ImageController.updateLookupTable( window, level);
                m_ImageController.lookupTableChanged();
            }
        };
        m_WindowSlider.addChangeListener( m_WindowSliderChangeListener);

        //--------------------------------------------------------------------
        // change listener for the level slider
        //--------------------------------------------------------------------
        m_LevelSliderChangeListener = new ChangeListener()
        {
            // Mirror of the window listener: the new level is combined with the controller's
            // current window.
            public void stateChanged( ChangeEvent e)
            {
                int level = updateLevelLabel();

                int window = m_ImageController.getWindowValue();

                m_ImageController.updateLookupTable( window, level);
                m_ImageController.lookupTableChanged();
            }
        };
        m_LevelSlider.addChangeListener( m_LevelSliderChangeListener);

        //--------------------------------------------------------------------
        // change listener for the sharpen slider
        //--------------------------------------------------------------------
        m_SharpenSliderChangeListener = new ChangeListener()
        {
            // Sharpen changes reuse the lookup-table change notification to trigger a redraw.
            @Override
            public void stateChanged(ChangeEvent e) {
                int sharpen = updateSharpenLabel();
                m_ImageController.setSharpen( sharpen );
                m_ImageController.lookupTableChanged();

            };
        };
        m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);

        // set the controller values to these defaults
        setWindow( m_ImageController.getDefaultWindow() / 16);
        setLevel( m_ImageController.getDefaultLevel() / 16);
        setSharpen( m_ImageController.getDefaultSharpen());

        // The FiFo height limit is the module's maximum height; setSizes updates it again when the
        // size is known.
        Dimension dim = m_Img3DModule.getMaxSize();
        int height = dim.height;
        m_PanelFiFo.setMaxSize( height);
        // Zoom mode starts on; resetView sets it again.
        m_Controller.setZoomMode(getUIKey(), true);
        // register the commands
        registerCommands();
    }

    @Override
    public void openDefaultPanels()
    {
        // Groups open in descending index order, so the adjust group at index 0 is opened last.
        m_PanelFiFo.open( 4);

        m_PanelFiFo.open( 3);

        m_PanelFiFo.open( 2);
        m_PanelFiFo.open( 1);
        m_PanelFiFo.open( 0);
    }

    //----------------------------------------------------------------------------
    /** Reset all view properties to initial values.
     */
    //----------------------------------------------------------------------------
    @Override
    public void resetView()
    {
        // Generation is switched off while the many settings below are applied, and set back to
        // m_Selected at the end, so a UI that is not selected stays off.
        m_Controller.setGenerationState(getUIKey(), false);
        // The orientation is reset first, and cubeTurned then announces the new orientation.
        m_Orientations[0].resetView(true);
        m_Orientations[0].cubeTurned( true);

        // Renderer crop and rendering defaults are reset only when a renderer exists.
        if( m_RendererPanel != null)
        {
            m_RendererPanel.resetCropRawImage();
            m_ImageController.setDefaultRendValues(0);
            updateRendSliderValues();
            updateRendValues();
            m_RendererPanel.updateViewOperations();
        }
        m_ImageController.setDefaultLevels();
        // Under the index+1 mapping that imageChangePerformed uses for event 7, index 2
        // corresponds to a thickness of 3 voxels.
        m_ComboResample.setSelectedIndex( 2);
        m_Controller.setDefaultView( getUIKey());

        // Thickness, distance and grid size are reset separately for each of the three panels.
        setDefaultThicknessValues( "PA");
        setDefaultThicknessValues( "PS");
        setDefaultThicknessValues( "PP");
        setDefaultDistanceValues( "PA");
        setDefaultDistanceValues( "PS");
        setDefaultDistanceValues( "PP");
        setDefaultGridSize( "PA");
        setDefaultGridSize( "PS");
        setDefaultGridSize( "PP");
        m_Controller.setZoomMode( getUIKey(), true);
        m_Controller.showOverlay(getUIKey(), true);
        // The buttons are set to match the controller state applied just above.
        m_ButtonShowOLns.setSelected(true);
        m_ButtonZoom.setSelected(true);
        m_Controller.setGenerationState(getUIKey(), m_Selected);

        // Cube edit mode is switched on, and the button is kept in step with it.
        m_EditCubeButton.setSelected( true);
        m_Controller.setCubeEditMode( getUIKey(), true, 0);
    }

    //--------------------------------------------------------------------
    /** Load a predefined view and set it as actual view.
     * @param orient view representation object defining a cubic view (as used in CView3d)
     */
    //--------------------------------------------------------------------
    public void setViewFromExplorer( CrossCubeOrientation orient)
    {
        // Only the Z-direction cross orientation of the explorer view is used. Its three base
        // vectors and its center are applied to orientation 0, and cubeTurned then announces the
        // change.
        CrossCubeOrientation.CrossOrientation crossOrient = orient.getOrientation( CubeOrientation.DIR_Z);
        m_Orientations[0].setOrientation( crossOrient.getBaseVec( CubeOrientation.DIR_X),
                                          crossOrient.getBaseVec( CubeOrientation.DIR_Y),
                                          crossOrient.getBaseVec( CubeOrientation.DIR_Z),
                                          crossOrient.getCenter(), true);
        m_Orientations[0].cubeTurned( true);
    }

    //--------------------------------------------------------------------
    /** Returns the currently active 2D model
     * @return currently active 2D model
     */
    //--------------------------------------------------------------------
    @Override
    public Model2D getCurrentModel2D()
    {
        // Cleared to null on module change event 3 and on image event 1.
        return m_CurrentModel2D;
    }

    @Override
    public void deleteCurrentModel2D()
    {
        // Deletes only a model that reports a view type. The view is found through the model's
        // annotation number.
        if(    m_CurrentModel2D != null
            && m_CurrentModel2D.viewType() )
        {
            CView3d view = m_Controller.getView( getUIKey(), m_CurrentModel2D.getAnnotationNumber());
            deleteView( view);

        }
    }

    //----------------------------------------------------------------------------
    /** Load a saved view and set it as actual view.
     * @param cubeId id of cube referenced by the view (currently only 0)
     * @param cview view representation as stored in database
     * @param adjustGenerationState if true adjust generation state
     * @param setsliders if true adjust slider values
     */
    //----------------------------------------------------------------------------
    @Override
    public void setView( int cubeId, CView3d cview, boolean adjustGenerationState, boolean setsliders)
    {
        // A view with no attributes is ignored completely, including the generation-state change.
        if( cview.getViewAttributes().size() == 0)
        {
            return;
        }
        View3d view = cview.getView3d();

        // Generation stays off during the restore and is switched back only when
        // adjustGenerationState is true. setStoredValues passes false because setImageVisible
        // restores generation itself afterwards.
        m_Controller.setGenerationState(getUIKey(), false);
        m_Orientations[0].setView( cview);
        m_Orientations[0].cubeTurned( true);

        // Type 4 views skip the lookup-table restore. Types 1, 3 and 7 restore all panels; type 4
        // restores one panel, chosen by the suffix of its name key.
        int type = Integer.valueOf( view.getViewType());
        if( type != 4)
        {
            // Gamma is applied to the controller only when positive, but the raw gamma value is
            // still passed to updateLookupTable below.
            double gamma = view.getViewGamma();
            if( gamma > 0.0)
            {
                m_ImageController.setGammaValue( view.getViewGamma());
            }

            int level = view.getViewLevel();
            int window = view.getViewWindow();

            ViewAttrib viewAttr = cview.getViewAttribute( 22,getUIKey());

            int sharpen = 0;
            if( viewAttr != null)
            {
                sharpen = viewAttr.getIntValue();
            }

            // Level and window become a min/max range. For example, level 1000 and window 400 give
            // 800..1200; integer division makes window 401 give the same range.
            if( setsliders && level >= 0 && window >= 0)
            {
                m_ImageController.updateLookupTable( level - window/2, level + window/2, gamma);
                m_ImageController.setSharpen( sharpen);
                m_ImageController.lookupTableChanged();
            }
            else if( setsliders)
            {
                RxLogWriter.LOG.debug("VoxelCubeUI:setView:View has bad level and window values");
            }
        }
        try
        {
            // View names are colon-separated, with the module key in the second part. For type 4 a
            // name with no second part throws, which the catch below reports with the
            // deprecated-view dialog.
            String[] sp = view.getViewName().split(":");
            if(    type == 3
                || type == 1
                || type == 7)
            {
                //Panoramic views
                ViewAttrib viewAttrib = cview.getViewAttribute( 1);
                m_Controller.setCurrentPanoramicCurve( getUIKey(), viewAttrib.getStringValue());
                //thickness
                viewAttrib = cview.getViewAttribute( 4,  "PP");
                m_Controller.adjustPanoramaThickness( viewAttrib.getDoubleValue(),false, "PP");
                // data range
                viewAttrib = cview.getViewAttribute( 2);
                int min = viewAttrib.getIntValue();
                viewAttrib = cview.getViewAttribute( 3);
                int max = viewAttrib.getIntValue();
                m_Controller.setDataRange(getUIKey(), min,  max);
                //Distance
                viewAttrib = cview.getViewAttribute(5,  "PA");
                if( viewAttrib != null)
                {
                    m_Controller.adjustDistance( viewAttrib.getDoubleValue(), false, "PA");
                }
                viewAttrib = cview.getViewAttribute(5,  "PS");
                m_Controller.adjustDistance( viewAttrib.getDoubleValue(), false, "PS");
                viewAttrib = cview.getViewAttribute(5,  "PP");
                m_Controller.adjustDistance( viewAttrib.getDoubleValue(), false, "PP");
                //Thickness
                viewAttrib = cview.getViewAttribute( 4,  "PA");
                m_Controller.adjustThickness( viewAttrib.getDoubleValue(),false, "PA");
                viewAttrib = cview.getViewAttribute( 4,  "PS");
                m_Controller.adjustThickness( viewAttrib.getDoubleValue(),false, "PS");

                // Panoramic grid
                viewAttrib = cview.getViewAttribute( 6,  "PP");
                int panelCnt = viewAttrib.getIntValue();
                viewAttrib = cview.getViewAttribute( 7,  "PP");
                int rowCnt = viewAttrib.getIntValue();
                // Grid columns are rebuilt as panel count divided by row count, matching how
                // getViewAttributes stores them.
                m_PanelPS.setGridSize( panelCnt/rowCnt, rowCnt, true);

                viewAttrib = cview.getViewAttribute( 30, "PP");
                m_Controller.setPanoramicAutoAdjust(getUIKey(), viewAttrib != null && viewAttrib.getIntValue() != 0);

                // If either the PA or the PS grid attribute is missing, both panels fall back to a
                // 1x1 grid with distance 2.0. This also overwrites any distances restored above.
                try // AS and SS grid values may be missing
                {
                    // AS grid
                    viewAttrib = cview.getViewAttribute( 6,  "PA");
                    panelCnt = viewAttrib.getIntValue();
                    viewAttrib = cview.getViewAttribute( 7,  "PA");
                    rowCnt = viewAttrib.getIntValue();
                    m_PanelAS.setGridSize( panelCnt/rowCnt, rowCnt, true);
                    // SS grid
                    viewAttrib = cview.getViewAttribute( 6,  "PS");
                    panelCnt = viewAttrib.getIntValue();
                    viewAttrib = cview.getViewAttribute( 7,  "PS");
                    rowCnt = viewAttrib.getIntValue();
                    m_PanelSS.setGridSize( panelCnt/rowCnt, rowCnt, true);
                }
                catch( NullPointerException n)
                {
                    m_Controller.adjustDistance( 2.0, false, "PA");
                    m_PanelAS.setGridSize( 1, 1, true);
                    m_Controller.adjustDistance( 2.0, false, "PS");
                    m_PanelSS.setGridSize( 1, 1, true);
                }

                // Renderer settings are restored only for type 1 views.
                if(type == 1)
                {
                    setRendViewAttributes(cview);
                }
                // Per-panel sub-view settings are restored for types 1, 3 and 7.
                setViewSubAttributes(cview);

                //Autofocus
                viewAttrib = cview.getViewAttribute(31, "PP");
                if( viewAttrib != null)
                {
                    m_Controller.setPanoramicAutofocusMode(getUIKey(), viewAttrib.getIntValue() == 1 );
                }
            }
            else if( type == 4)
            {
                // The name key's last letter picks which single panel the type 4 view restores: P,
                // A or S.
                String key = sp[1];
                if( key.endsWith( "P"))
                {
                    //Curve, thickness and value range
                    ViewAttrib viewAttrib = cview.getViewAttribute( 1);
                    m_Controller.setCurrentPanoramicCurve( getUIKey(), viewAttrib.getStringValue());
                    viewAttrib = cview.getViewAttribute( 4,  "PP");
                    m_Controller.adjustPanoramaThickness( viewAttrib.getDoubleValue(),false, "PP");
                    viewAttrib = cview.getViewAttribute( 2);
                    int min = viewAttrib.getIntValue();
                    viewAttrib = cview.getViewAttribute( 3);
                    int max = viewAttrib.getIntValue();
                    m_Controller.setDataRange(getUIKey(), min,  max);

                    //Distance
                    viewAttrib = cview.getViewAttribute(5,  "PP");
                    m_Controller.adjustDistance( viewAttrib.getDoubleValue(), false, "PP");
                    // Panoramic grid
                    viewAttrib = cview.getViewAttribute( 6,  "PP");
                    int panelCnt = viewAttrib.getIntValue();
                    viewAttrib = cview.getViewAttribute( 7,  "PP");
                    int rowCnt = viewAttrib.getIntValue();
                    m_PanelPS.setGridSize( panelCnt/rowCnt, rowCnt, true);

                }
                else if( key.endsWith( "A"))
                {
                    ViewAttrib viewAttrib = cview.getViewAttribute(5, "PA");
                    m_Controller.adjustDistance( viewAttrib.getDoubleValue(), false, "PA");

                    //Thickness values
                    viewAttrib = cview.getViewAttribute( 4, "PA");
                    m_Controller.adjustThickness( viewAttrib.getDoubleValue(), false, "PA");
                    // grid sizing
                    viewAttrib = cview.getViewAttribute( 6,  "PA");
                    int panelCnt = viewAttrib.getIntValue();
                    viewAttrib = cview.getViewAttribute( 7,  "PA");
                    int rowCnt = viewAttrib.getIntValue();
                    m_PanelAS.setGridSize( panelCnt/rowCnt, rowCnt, true);
                }
                else if( key.endsWith( "S"))
                {
                    ViewAttrib viewAttrib = cview.getViewAttribute(5, "PS");
                    m_Controller.adjustDistance( viewAttrib.getDoubleValue(), false, "PS");
                    //Thickness values
                    viewAttrib = cview.getViewAttribute( 4, "PS");
                    m_Controller.adjustThickness( viewAttrib.getDoubleValue(), false, "PS");
                    // grid sizing
                    viewAttrib = cview.getViewAttribute( 6,  "PS");
                    int panelCnt = viewAttrib.getIntValue();
                    viewAttrib = cview.getViewAttribute( 7,  "PS");
                    int rowCnt = viewAttrib.getIntValue();
                    m_PanelSS.setGridSize( panelCnt/rowCnt, rowCnt, true);
                }
            }
            // For PS and PA, a stored attribute 23 takes precedence over the view's slice
            // coordinates. PS falls back to slice X, PP uses slice Y, and PA falls back to slice
            // Z; a negative coordinate means the slice is not restored.
            ViewAttrib viewAttrib = cview.getViewAttribute( 23, "PS");
            if( viewAttrib != null)
            {
                double slice = viewAttrib.getDoubleValue();
                m_Controller.sliceChange( "PS", slice, false);
            }
            else if( view.getSliceX() >=0)
            {
                m_Controller.sliceChange( "PS", view.getSliceX(), false);
            }
            if( view.getSliceY() >= 0)
            {
                m_Controller.sliceChange( "PP", view.getSliceY(), false);
            }
            viewAttrib = cview.getViewAttribute( 23,  "PA");
            if( viewAttrib != null)
            {
                double slice = viewAttrib.getDoubleValue();
                m_Controller.sliceChange( "PA", slice, false);
            }
            else if( view.getSliceZ() >= 0)
            {
                m_Controller.sliceChange( "PA", view.getSliceZ(), false);
            }
        }
        catch (Exception e)
        {
            // Any failure during the restore is logged. The user sees a dialog only for type 4
            // views.
            RxLogWriter.LOG.debug("VIEW "+ view.getViewName()+" id "+view.getViewID());
            RxLogWriter.LOG.catching( e);
            if(type == 4)
            {
                JOptionPane.showMessageDialog( m_DialogOwner, ResImg3D.MSG_DEPRECATED_VIEW, ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
            }
        }
        if( adjustGenerationState)
        {
             m_Controller.setGenerationState(getUIKey(), m_Selected);
        }
    }

    /**
     * Restores the stored sub view values of the panels in each module
     * @param cview view containing the stored attributes
     */
    private void setViewSubAttributes(CView3d cview)
    {
        // For each slice-view option id, every attribute with that id is handed to the controller.
        // The stored view position is offset by 1000, so a stored position of 1003 restores
        // sub-panel 3.
        int[] ViewAttrList = SliceViewOptions.SLICEVIEWOPTS;
        for(int attrId : ViewAttrList)
        {
            ArrayList<ViewAttrib> viewAttrList = cview.getViewAttributeList( attrId);
            for(ViewAttrib att :viewAttrList)
            {
                String moduleKey = att.getModuleKey();
                double subVal = att.getDoubleValue();
                int subPos = att.getViewPosition()  -1000;
                m_Controller.setStoredSubViewValue(subPos, attrId, subVal, moduleKey);
            }
        }
    }

    @Override
    protected ArrayList<Integer> getVisiblePanelPositions( String moduleKey)
    {
        // An unknown module key yields an empty list.
        ArrayList<Integer> panelIds = new ArrayList<>();
        if( moduleKey.equals("PP"))
        {
            panelIds = m_PanelPS.getVisiblePanelPositions();
        }
        else if( moduleKey.equals("PA"))
        {
            panelIds = m_PanelAS.getVisiblePanelPositions();
        }
        else if( moduleKey.equals("PS"))
        {
            panelIds = m_PanelSS.getVisiblePanelPositions();
        }
        return panelIds;
    }


    //----------------------------------------------------------------------------
    /** Get the associated data controller.
     * @return the associated data controller
     */
    //----------------------------------------------------------------------------
    @Override
    public ActionController getController()
    {
        return m_Controller;
    }

    //----------------------------------------------------------------------------
    /** Add an event handler.
     * @param listener change listener
     */
    //----------------------------------------------------------------------------
    public void addAnnotationListener( AnnotationChangeListener listener)
    {
        // Null listeners are ignored rather than registered.
        if( listener != null)
        {
            m_Controller.addAnnotationChangeListener( getUIKey(), listener);
        }
    }

    @Override
    public void actionModeChangePerformed( ActionModeChangeEvent event)
    {
        // The base class handles the event first; this class then adds its own layout reactions
        // for the ids below.
        super.actionModeChangePerformed( event);
        int id = event.getID();
        event.on();
        // Id 32 switches the cube edit button on and records that state in m_PrevCubeEditMode.
        if( id == 32)
        {
            m_PrevCubeEditMode = true;
            m_EditCubeButton.setSelected(m_PrevCubeEditMode);
        }
        else if( id == 37)
        {
            // Maximize
            String moduleKey = event.getModuleKey();
            // Panoramic maximize: the center divider at 0 gives the lower row the whole area, and
            // the lower divider at its maximum hides the renderer. Each previous location is saved
            // before it is moved, so restore event 46 can return to it.
            if( moduleKey.equals( "PP"))       // Panoramic
            {
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_CenterPanel.setDividerLocation( 0);
                if( m_RendererPanel != null)
                {
                    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                    m_LowerPanel.setDividerLocation(getMaxLowerLocation());
                    m_RendererPanel.setVisible( false);
                }
            }
            else if( moduleKey.equals( "PS"))   //SS
            {
                // PS maximize: the center divider at its maximum gives the upper row the whole
                // area, and the upper divider at its maximum gives that row to PS, the left
                // component.
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_CenterPanel.setDividerLocation( getMaxCenterLocation());
                m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
                m_UpperPanel.setDividerLocation(getMaxUpperLocation());

                if( m_RendererPanel != null)
                {
                    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                    m_LowerPanel.setDividerLocation( getMaxLowerLocation());
                    m_RendererPanel.setVisible( false);
                }
            }
            else if( moduleKey.equals( "PA"))  // AS
            {
                // PA maximize: the upper divider at 0 gives the upper row to PA, the right
                // component.
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_CenterPanel.setDividerLocation( getMaxCenterLocation());
                m_PrevUpperLocation = m_UpperPanel.getDividerLocation();
                m_UpperPanel.setDividerLocation( 0);

                if( m_RendererPanel != null)
                {
                    m_PrevLowerLocation = m_LowerPanel.getDividerLocation();
                    m_LowerPanel.setDividerLocation( getMaxLowerLocation());
                    m_RendererPanel.setVisible( false);
                }
            }
        }
        else if(id == 46)
        {
            // Restore
            String moduleKey = event.getModuleKey();
            // Restore applies only when the event's module key maps to this UI's key.
            if( Constant3D.getUIKey(moduleKey).equals( getUIKey()))
            {
                m_IsMaximized = false;
                m_PanelPS.setMaximizeButtonState(false);
                // A saved location at either extreme would maximize a panel again, so it is
                // replaced by half the center height; for example, a height of 600 gives 300.
                if( m_PrevCenterLocation == getMaxCenterLocation() || m_PrevCenterLocation == 0)
                {
                    m_PrevCenterLocation = m_CenterPanel.getHeight()/2;
                }
                // The upper fallback uses half the center width.
                if( m_PrevUpperLocation == getMaxUpperLocation() || m_PrevUpperLocation == 0)
                {
                    m_PrevUpperLocation = m_CenterPanel.getWidth()/2;
                }
                m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
                m_UpperPanel.setDividerLocation(m_PrevUpperLocation);

                if( m_RendererPanel != null)
                {
                    m_RendererPanel.setVisible( true);
                    m_PanelFiFo.open( 3);
                    // The lower fallback uses width/1.4; for example, a width of 1400 places the
                    // divider at 1000.
                    if( m_PrevLowerLocation == getMaxLowerLocation() || m_PrevLowerLocation == 0)
                    {
                        m_PrevLowerLocation = (int) (m_CenterPanel.getWidth()/1.4);
                    }
                    m_LowerPanel.setDividerLocation(m_PrevLowerLocation);
                }
            }

        }
    }


    @Override
    public void sliceChangePerformed( SliceChangeEvent event)
    {
        int id = event.getID();
        // Id 12 is handled only for PA or PS slice models that report no change state. It keeps
        // the resample combo in step with the panel thickness.
        if( id == 12)
        {
            String moduleKey = event.getKey();
            if( !(moduleKey.equals( "PA") || moduleKey.equals( "PS")))
            {
                return;
            }
            if( !event.getChangeState())
            {
                if( event.getSource() instanceof SliceModelPanoramic)
                {
                    if( !event.getChangeState())
                    {
                        SliceModelPanoramic sc = (SliceModelPanoramic) event.getSource();
                        int current =  m_ComboResample.getSelectedIndex();
                        // Thickness in pixels minus one, rounded to two digits. For example, a
                        // thickness of 0.6 with a pixel size of 0.2 gives 3 - 1 = 2, which selects
                        // combo index 2.
                        double axial = Double.valueOf( m_TwoDigitFormat.format(sc.getThickness( m_PanelAS.getModuleKey())/sc.getPixelSize() - 1));
                        double sagittal = Double.valueOf( m_TwoDigitFormat.format(sc.getThickness( "PS")/sc.getPixelSize() - 1));

                        // When PA and PS agree, their shared value selects the combo index,
                        // clamped to the last entry. When they differ, the last entry is selected.
                        if( axial == sagittal)
                        {
                            if( current != axial)
                            {
                                // The action listener is detached while the selection is set in
                                // code, so m_ResamplingAction does not fire and push a thickness
                                // back into the controller.
                                m_ComboResample.removeActionListener( m_ResamplingAction);
                                if( m_ComboResample.getItemCount() - 1 < axial)
                                {
                                    m_ComboResample.setSelectedIndex( m_ComboResample.getItemCount() - 1); // clamp to the last entry
                                }
                                else
                                {
                                    m_ComboResample.setSelectedIndex( (int) axial);
                                }
                                m_ComboResample.addActionListener( m_ResamplingAction);
                            }
                        }
                        else
                        {
                            m_ComboResample.removeActionListener( m_ResamplingAction);
                            m_ComboResample.setSelectedIndex( m_ComboResample.getItemCount() - 1);
                            m_ComboResample.addActionListener( m_ResamplingAction);
                        }
                    }
                }
            }
        }
        // These ids refresh the render-mode popup. The renderer combo and sliders are refreshed
        // only when a renderer exists.
        if(    id == 40
            || id == 38)
        {
            updateRenderModePopup();
              if( m_RendererPanel != null)
                {
                    updateRendSelectionCombo();
                    updateRendSliderValues();
                }
        }
        else if( id == 20)
        {
            // Id 20 refreshes the popup and combo only for cube 0.
            if( event.getCubeId() == 0)
            {
                updateRenderModePopup();
                updateRendSelectionCombo();
            }
        }
        else if( id == 27)
        {
            // Id 27 first resets the combo to its first entry, then rebuilds the popup and the
            // combo.
            clearSelectedRendPanel();
            updateRenderModePopup();
            updateRendSelectionCombo();
        }
        else if( id == 29)
        {
            updateRenderModePopup();
            updateRendSelectionCombo();
        }
    }

    @Override
    public void moduleChangePerformed( ModuleChangeEvent event)
    {
        int id = event.getID();
        String moduleKey = getUIKey();
        String previousModuleKey = event.getPreviousModuleKey();
        String currentModuleKey = event.getModuleKey();
        // Id 3 is a module switch. Any panorama edit in progress is concluded, the edit state is
        // reset, and the current 2D model is dropped, whichever direction the switch goes.
        if( id == 3)
        {
            m_PanoramaEditor.conclude();
            m_Controller.setDefaultEditState(moduleKey);
            m_CurrentModel2D = null;
            if( m_RendereringEnabled)
            {
                // On entering this UI, the renderer component is moved into this screen's holder
                // and given this screen's maximize and restore actions. On leaving, both are
                // removed again. A Swing component can have only one parent, so it must be
                // attached here each time the UI becomes current.
                if(    currentModuleKey.equals(moduleKey)
                    && !previousModuleKey.equals(moduleKey))
                {
                    m_PanelR.add( m_RendererPanel);
                    m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_RendXRayOverlayButton.setSelected(m_RendererPanel.getShowXRayOverlay());
                    m_Selected = true;
                    // Generation is enabled only when an image is available.
                    m_Controller.setGenerationState(moduleKey, m_ImageController.imageAvailable());
                    m_Controller.moduleVisible( moduleKey);

                    // Panel sizes and dividers are computed only on the first visit; later visits
                    // keep the user's layout.
                    if( m_FirstVisit)
                    {
                        setSizes();
                        m_FirstVisit = false;
                    }
                    // The canvas is resized from the saved divider locations before the renderer
                    // buttons, sliders and planes are refreshed.
                    resetRendererSize();
                    updateRendButtonStates();
                    updateRendSliderValues();
                    updateRenderingPlaneVisibility();
                    setFocusThresholdSlider();
                }
                else if(    !currentModuleKey.equals(moduleKey)
                         && previousModuleKey.equals(moduleKey))
                {
                    m_Selected = false;
                    m_Controller.setGenerationState(moduleKey, false);
                    m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_PanelR.remove( m_RendererPanel);
                }
            }
            else
            {
                // No renderer support
                if( currentModuleKey.equals(moduleKey))
                {
                    m_Selected = true;
                    m_Controller.setGenerationState(moduleKey, m_ImageController.imageAvailable());

                    if( m_FirstVisit)
                    {
                        setSizes();
                        m_FirstVisit = false;
                    }
                }
                else
                {
                    m_Selected = false;
                    m_Controller.setGenerationState(moduleKey, false);
                }
            }
        }
    }

    @Override
    public void imageChangePerformed( ImageChangeEvent event)
    {
        int id = event.getID();

        // Id 1 drops the current 2D model and rebuilds annotations and views from the image.
        if( id ==  1)
        {
            setCurrentModel2D( null);
            updateViews();
        }
        // store the current view and the divider locations
        else if( id ==  4)
        {
            // Id 4 saves the current layout as a type 3 view named ":P" for cube 0. This is the
            // type setStoredValues looks for. Its attributes are this UI's attributes, without the
            // renderer's, plus the orientation's own attributes.
            CView3d view = m_Orientations[0].getView( this);

            view.setViewName(":"+getUIKey());
            view.setViewType( 3);

            LinkedList<ViewAttrib> attributes = getViewAttributes(view.getViewID(), false);
            LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
            if( crossAttribs != null)
            {
                attributes.addAll( crossAttribs);
            }
            view.setViewAttributes( attributes);
            m_ImageController.addVoxelCubeView( 0, view, 3);
            // Before the first visit setSizes has not run, so the divider locations are not saved.
            if( m_FirstVisit)
            {
                return;
            }
            int location = m_CenterPanel.getDividerLocation();
            // A negative location, which JSplitPane reports before any location has been set, is
            // not stored. Local settings 20, 21 and 22 hold the center, upper and lower dividers,
            // and setSizes reads them back with the same keys.
            if( location > -1)
            {
                m_ImageController.setLocalSettingValue( 20, location);
            }
            location = m_UpperPanel.getDividerLocation();
            if( location > -1)
            {
                m_ImageController.setLocalSettingValue( 21, location);
            }
            if( m_LowerPanel != null)
            {
                location = m_LowerPanel.getDividerLocation() ;
                if( location > -1)
                {
                    m_ImageController.setLocalSettingValue( 22, location);
                }
            }
        }
        // object has been closed
        else if( id ==  3)
        {
            int cubeId = event.getCubeId();
            // Id 3 closes the control groups and clears controller data only when cube 0 is
            // closed.
            if( cubeId == 0)
            {
                closeAllPanels();
                m_Controller.clearData(getUIKey(), cubeId);
            }
        }
        // new image arrival
        else if( id == 2)
        {
            // Id 2 is a new image. The sliders are synced using the same /16 scaling, then
            // setImageVisible restores the view and the panels.
            int window = m_ImageController.getWindowValue() / 16;
            int level = m_ImageController.getLevelValue() / 16;

            setWindow( window);
            setLevel( level);
            setSharpen( m_ImageController.getSharpen());
            setImageVisible();
            if( m_RendererPanel != null)
            {
                updateRendButtonStates();
            }
        }
        //restore default cursor
        else if( id == 5)
        {
            resetCursor();
        }
        else if( id ==  6)
        {
            // Id 6 repeats the slider sync without re-showing the image, and notifies only this
            // UI's lookup-table listeners.
            int window = m_ImageController.getWindowValue() / 16;
            int level = m_ImageController.getLevelValue() / 16;
            setWindow( window);
            setLevel( level);
            setSharpen( m_ImageController.getSharpen());
            m_Controller.lookupTableChanged( getUIKey());
        }
        else if( id == 7)
        {
            // Id 7 maps a thickness to a combo index as thickness - 1; for example, thickness 3
            // gives index 2. The combo is left unchanged when that index is already selected or is
            // the last entry, and the listener is detached while the selection is set.
            int index = m_ImageController.getThickness() - 1;
            int comboIndex = m_ComboResample.getSelectedIndex();
            if(    index != comboIndex
                && index != m_ComboResample.getItemCount() - 1)
            {
                m_ComboResample.removeActionListener( m_ResamplingAction);
                m_ComboResample.setSelectedIndex( index);
                m_ComboResample.addActionListener( m_ResamplingAction);
                m_Controller.setThicknessInVoxels( getUIKey(), index + 1);
            }
        }
    }

    //--------------------------------------------------------------------
    /** Set the renderer size depending on the panel configuration.
     */
    //--------------------------------------------------------------------
    private void resetRendererSize()
    {
        // When maximized, the canvas is a square of the center height less 8.
        if( m_IsMaximized)
        {
            int max = m_CenterPanel.getHeight() - 8;
            m_RendererPanel.setCanvasSize( new Dimension( max, max));
            m_RendererPanel.setIsMaximized( true);
        }
        else
        {
            // Otherwise the canvas fills the area right of and below the saved dividers, less a 30
            // px margin. For example, width 1400 with the lower divider at 1000 gives 370; height
            // 800 with the center divider at 320 gives 450.
            int w = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
            int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
            m_RendererPanel.setCanvasSize( new Dimension( w, h));
            m_RendererPanel.setVisible( true);
            m_RendererPanel.setIsMaximized( false);
        }
    }

    //--------------------------------------------------------------------
    /** Restore viewer component to non maximized state.
     */
    //--------------------------------------------------------------------
    private void restore()
    {
        // A negative saved center location means no location was ever saved, so defaults are
        // derived from the current size: center height/2.5, upper width/2, lower width/1.4. For
        // example, a height of 800 gives 320.
        if( m_PrevCenterLocation < 0)
        {
            m_PrevCenterLocation = (int) (m_CenterPanel.getHeight()/2.5);
            m_PrevUpperLocation = m_CenterPanel.getWidth()/2;
            m_PrevLowerLocation = (int) (m_CenterPanel.getWidth()/1.4);
        }

        m_IsMaximized = false;

        int min = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
        int h = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;

        // The canvas is square, using the smaller of the two free extents; for example, 370 wide
        // and 450 high gives 370x370.
        if( min > h)
        {
            min = h;
        }

        m_RendererPanel.setCanvasSize(  new Dimension( min,min));

        // The canvas is sized first and the dividers are moved back second.
        m_CenterPanel.setDividerLocation( m_PrevCenterLocation);
        m_UpperPanel.setDividerLocation( m_PrevUpperLocation);
        m_LowerPanel.setDividerLocation( m_PrevLowerLocation);
        m_RendererPanel.setIsMaximized( false);
    }

    //--------------------------------------------------------------------
    /** Set the panel sizes and the divider locations.
     */
    //--------------------------------------------------------------------
    @Override
    public void setSizes()
    {
        Dimension dim = m_Img3DModule.getMaxSize();
        int height = dim.height;
        int width  = dim.width;
        Dimension d = new Dimension( width, height);

        // The center split pane is limited to the module's maximum size, so the buffer panels take
        // up any extra width.
        m_CenterPanel.setPreferredSize( d);
        m_CenterPanel.setMaximumSize( d);

        if( m_PanelFiFo != null)
        {
            m_PanelFiFo.setMaxSize( height);
        }

        // Nothing is laid out until the module reports a positive height.
        if( height > 0)
        {
            // The saved locations are seeded only when none exist yet, using the same fractions as
            // restore().
            if( m_PrevCenterLocation < 0)
            {
                m_PrevCenterLocation = (int) (height/2.5);
                m_PrevUpperLocation = width/2;
                m_PrevLowerLocation = (int) (width/1.4);
            }
            setDividerLocations();
            // A stored local setting overrides the width/2 default. setLastDividerLocation makes
            // one-touch expand return to the saved location.
            int upper = CLocalSettings.getIntVal( 21, width/2);
            m_UpperPanel.setDividerLocation( upper);
            m_UpperPanel.setLastDividerLocation( m_PrevUpperLocation);
            // The listener is attached after the initial location is set, so that initial
            // placement does not trigger it.
            m_UpperPanel.addPropertyChangeListener("dividerLocation", m_UpperPanelListener);

            // When the stored center location leaves the lower row hidden, the render button
            // starts cleared.
            int center = CLocalSettings.getIntVal( 20, (int) (height/2.5));
            if( center == getMaxCenterLocation())
            {
                m_ShowRendButton.setSelected(false);
            }
            m_CenterPanel.setDividerLocation( center);
            m_CenterPanel.setLastDividerLocation( m_PrevCenterLocation);

            if( m_RendererPanel != null)
            {
                int lower = CLocalSettings.getIntVal( 22, (int) (width/1.4));
                if( lower == getMaxLowerLocation())
                {
                    m_ShowRendButton.setSelected(false);
                }
                m_LowerPanel.setDividerLocation( lower);
                m_LowerPanel.setLastDividerLocation( m_PrevLowerLocation);
                m_LowerPanel.addPropertyChangeListener( m_LowerPanelListener);

                // Maximize states are read from the restored dividers once, before the center
                // listener is attached.
                if( panoramicIsMaximized())
                {
                    m_PanelPS.setMaximizeButtonState(true);
                }
                else if( rendIsMaximized())
                {
                    m_IsMaximized = true;
                    m_RendererPanel.setIsMaximized( true);
                    m_ShowRendButton.setSelected( true);
                }
                m_CenterPanel.addPropertyChangeListener( m_CenterPanelListener);
                m_UpperPanel.addPropertyChangeListener(m_UpperPanelListener);
            }
            else
            {
                // Without a renderer, a center divider at 0 means the panoramic panel fills the
                // view, so its maximize button is shown as set.
                if( center == 0)
                {
                    m_PanelPS.setMaximizeButtonState(true);
                }
            }
            validate();
        }

    }

    private void resetCursor()
    {
        // Component.setCursor(null) makes each component inherit its parent's cursor again.
        setCursor( null);
        m_PanelSS.setCursor( null);
        m_PanelPS.setCursor( null);
        m_PanelAS.setCursor( null);
    }


    //--------------------------------------------------------------------
    /**
     * Set the stored values gotten from the database
     */
    //--------------------------------------------------------------------
    public void setStoredValues()
    {
        // Applies the first saved type 3 view, the type that image event 4 stores, without
        // changing generation state or sliders. If there is none, resetView supplies defaults.
        boolean useDefaults = true;
        LinkedList<CView3d> views = m_ImageController.getViews( true);
        if( views != null)
        {
            for( CView3d view : views)
            {
                if( view.getViewType() == 3)
                {
                    setView( 0, view, false, false);
                    useDefaults = false;
                    break;
                }
            }
        }
        if( useDefaults)
        {
            resetView();
        }
    }

    //--------------------------------------------------------------------
    /**
     * Get the current image
     * @return current image
     */
    //--------------------------------------------------------------------
    @Override
    public CImage getCurrentImage()
    {
        return m_ImageController.getCImage();
    }

    @Override
    protected int getRenderingToolbarSubID()
    {
        return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_PANORAMIC_RENDERER;
    }

    @Override
    protected void setImageVisible()
    {
        // Generation stays off for the whole sequence and is restored to m_Selected at the end.
        // Data is reset before the stored view is applied, so the restored values are not wiped.
        if( m_ImageController.imageAvailable())
        {
            m_Controller.setGenerationState(getUIKey(), false);
            double pixelSize = m_ImageController.getCImage().getPixelSize_mm();
            // Resampling values are recomputed with the flag set only when the pixel size differs
            // from the previous image. A non-positive pixel size skips this step.
            if( pixelSize > 0)
            {
                int index = m_ImageController.getThickness() - 1;

                if( pixelSize != m_PixelSize) // different type of image
                {
                    m_PixelSize = pixelSize;
                    setResamplingValues( index, true);
                }
                else
                {
                    setResamplingValues( index, false);
                }
            }

            setSizes();
            m_Controller.resetData(getUIKey());
            setStoredValues();
            updateViews();
            openDefaultPanels();
            m_Controller.setGenerationState(getUIKey(), m_Selected);
        }
    }

    @Override
    public void setDefaultEditState()
    {
        m_Controller.setDefaultEditState(getUIKey());
    }

    //----------------------------------------------------------------------------
    /** Update the annotations and user views from the views of the current image.
     */
    //----------------------------------------------------------------------------
    @Override
    public void updateViews()
    {
        // Matches each type 4 view named "number:key:..." with key PA, PS or PP to an annotation.
        // Type 1 views with a panoramic key are collected as user views. The results go to the
        // controller and to the object browser groups.
        CImage image = m_ImageController.getCImage();
        if( image == null)
        {
            return;
        }

        LinkedList<CAnnotation> annos = image.getActiveCAnnotations();
        Hashtable<CView3d, CAnnotation> annotations = new Hashtable<>();
        LinkedList<CView3d> views = image.getActive3DViews();
        Vector<CView3d> userViews = new Vector<>();
        m_Controller.setViews( getUIKey(), views);
        int viewId = 0;
        for( CView3d view : views)
        {
            if( view.getViewType() == 4)
            {
                if( annos != null)
                {
                    viewId = view.getViewID();
                    String[] sp = view.getViewName().split(":");
                    // A name needs at least three colon-separated parts; shorter names are logged
                    // and skipped.
                    if( sp.length > 2)
                    {
                        String moduleKey = sp[1];
                        if(    moduleKey.equals( "PA")
                            || moduleKey.equals( "PS")
                            || moduleKey.equals( "PP"))
                        {
                            int annoNum = Integer.parseInt(sp[0]);
                            CAnnotation numbered = null;
                            int viewIdAnno = 0;
                            // Find annotation via viewID
                            if( viewId != 0)
                            {
                                for( CAnnotation anno : annos)
                                {
                                    viewIdAnno = anno.getAnnotation().getViewID();
                                    if( viewIdAnno != 0 && viewId == viewIdAnno)
                                    {
                                        numbered = anno;
                                        break;
                                    }
                                }
                            }
                            // As a fallback, the first annotation with the same number and a
                            // status other than 3 is used. If its updated date differs from the
                            // view's, the view is marked with status 3 instead and no annotation
                            // is matched.
                            if( numbered == null)
                            {
                                // find annotation via number
                                for( CAnnotation anno : annos)
                                {
                                    if(    anno.getAnnotationNumber() == annoNum
                                        && anno.getStatus() != 3)
                                    {
                                        if( anno.getAnnotation().getUpdatedDate() == view.getView3d().getUpdatedDate())// state already saved in annotation
                                        {
                                            numbered = anno;
                                            break;
                                        }
                                        else
                                        {
                                            // Error: annotation was not saved
                                            view.setStatus( 3);
                                            break;
                                        }
                                    }
                                }
                            }
                            if( numbered != null)
                            {
                                int num = numbered.getAnnotationNumber();
                                boolean add = true;
                                CView3d brokenView = null;
                                // If another view already holds an annotation with the same
                                // number, that earlier view is removed. Both views are marked with
                                // status 3, the annotation is marked deleted, and the new view is
                                // not added.
                                for( CView3d cv : annotations.keySet())
                                {
                                    CAnnotation cann = annotations.get( cv);
                                    if( cann.getAnnotationNumber() == num)
                                    {
                                        add = false; // already has a valid annotation associated
                                        brokenView = cv;
                                        break;
                                    }
                                }
                                if( add)
                                {
                                    annotations.put( view, numbered);
                                }
                                if( brokenView != null)
                                {
                                    annotations.remove( brokenView);
                                    brokenView.setStatus( 3);
                                    numbered.setDeleted();
                                    view.setStatus( 3);
                                }
                            }
                        }
                    }
                    else
                    {
                        RxLogWriter.LOG.debug("VoxelCubeUI:setCImage:malformed annotation view name:" + view.getViewName());
                    }
                }
            }
            else if( view.getViewType() == 1)
            {
                String[] sp = view.getViewName().split(":");
                if( sp.length > 1)
                {
                    String moduleKey = sp[1];
                    if(    Constant3D.keyOfPanoramic(moduleKey))
                    {
                        userViews.add( view);
                    }
                }
            }
        }
        // The finished mapping also refreshes the controller's overlays and the annotation and
        // view lists in the object browser.
        m_Controller.setAnnotations( getUIKey(), annotations);
        m_Controller.updateProFaceOverlays();

        m_AnnotationObjBGrp.updateAnnotations( annotations);
        m_ViewObjBGrp.updateViews( userViews);
    }

    //----------------------------------------------------------------------------
    /** Called when the panel is made visible.
     * @param aFlag true if the panel is made visible
     */
    //----------------------------------------------------------------------------
    @Override
    public void setVisible( boolean aFlag)
    {
        super.setVisible( aFlag);
    }

    @Override
    public SlicePanel getPanel( Object dir)
    {
        if( dir == CubeOrientation.DIR_X)
        {
            throw new IllegalArgumentException();
        }
        else if( dir == CubeOrientation.DIR_Z)
        {
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    @Override
    public int getSlice( Object dir)
    {
        // X maps to PS, Y to PP and Z to PA, the same mapping setView uses for slice coordinates.
        // Any other direction throws.
        if( dir == CubeOrientation.DIR_X)
        {
            return m_PanelSS.getSlice();
        }
        else if( dir == CubeOrientation.DIR_Y)
        {
            return m_PanelPS.getSlice();
        }
        else if( dir == CubeOrientation.DIR_Z)
        {
            return m_PanelAS.getSlice();
        }
        throw new IllegalArgumentException();
    }

    @Override
    public int getHelpCode()
    {
        return 550;
    }

    @Override
    public void keyPressed( int keyCode, boolean shiftDown, boolean isAltDown)
    {
        // After the base class handles the key, the key code is forwarded to this UI's listeners
        // as a mode event with id 74; key release uses id 75.
        super.keyPressed( keyCode, shiftDown, isAltDown);
        m_Controller.fireModeChangeEvent(  getUIKey(), 74, keyCode);
    }

    @Override
    public void keyReleased( int keyCode)
    {
        super.keyReleased( keyCode);
        m_Controller.fireModeChangeEvent(  getUIKey(), 75, keyCode);
    }

    //----------------------------------------------------------------------------
    /** Create the adjust panel with the thickness combo, the sliders and the buttons.
     *  @return the created panel
     */
    //---------------------------------------------------------------------------
    @Override
    protected JPanel createAdjustPanel()
    {
        // Stacks the thickness combo, the sliders and the button row, separated by 8 px and 14 px
        // rigid areas.
        JPanel adjustPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS);
        adjustPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        adjustPanel.setOpaque(false);
        adjustPanel.setAlignmentX( 0.5f);

        JPanel rsPanel = createThicknessComboPanel();
        adjustPanel.add( rsPanel);
        adjustPanel.add( Box.createRigidArea( new Dimension(0,8)));

        JPanel panel = createAdjustPanelSliders();
        adjustPanel.add( panel);
        adjustPanel.add( Box.createRigidArea( new Dimension(0,14)));

        JPanel buttonPanel = createAdjustButtonPanel(
                RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_PANORAMIC,
                RomexisToolBar.TOOLBAR_SUB_3DIMAGING_PANORAMIC_S1);
        adjustPanel.add( buttonPanel);
        buttonPanel.setAlignmentX( 0.5f);

        return adjustPanel;
    }

    //--------------------------------------------------------------------
    @Override
    protected void updateRenderingPlaneVisibility()
    //--------------------------------------------------------------------
    {
        // The XYZ plane button is shown as selected only when all three single-plane buttons are
        // selected.
        m_RendererPanel.onShowPanoramicPlanes( m_ButtonXPlane.isSelected(),
                                              m_ButtonYPlane.isSelected(),
                                              m_ButtonZPlane.isSelected());
        m_ButtonXYZPlane.setSelected( m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }

    //--------------------------------------------------------------------
    /** Open the cube divider dialog with the full size panoramic image
     * once the regeneration has finished.
     * @param e an ActionEvent object
     */
    //--------------------------------------------------------------------
    @Override
    protected void onCubeDividerDialog( final ActionEvent e)
    {
        // A background thread polls every 50 ms until the panoramic regeneration has finished. It
        // then gives the full-size image and the data range to the dialog, shows it, and clears
        // the dialog button. Any exception is logged and the wait-and-show sequence starts again.
        Thread regenThread = new Thread( new Runnable()
        {
            public void run()
            {

                for(;;)
                {
                    try
                    {
                        while( m_PanelPS.regenInProgress())
                        {
                            Thread.sleep( 50);
                        }

                        JToggleButton button = (JToggleButton) e.getSource();
                        m_CubeDividerDlg.setImage(  m_PanelPS.getFullSizeFastImage(),
                                                    null,
                                                    m_ImageController.getSizeZ(),
                                                    m_Controller.getDataRangeMin(getUIKey()),
                                                    m_Controller.getDataRangeMax(getUIKey()));
                        LoginDialog.centerOnComponent( PanoramicUI.this, m_CubeDividerDlg);
                        m_CubeDividerDlg.setVisible( true);
                        if( m_CubeDividerDlg.getReturnValue() == 0)
                        {
                            // nothing more
                            m_CubeRangeDlgButton.setSelected( false);
                        }
                        else
                        {
                            // nothing more
                            m_CubeRangeDlgButton.setSelected( false);
                        }
                        return;
                    }
                    catch( Exception e1)
                    {
                        RxLogWriter.LOG.catching( e1);
                    }
                }
            }
        });
        // The thread runs one priority step below the caller, but never below Thread.MIN_PRIORITY.
        int p = Thread.currentThread().getPriority() - 1;
        regenThread.setPriority( p > Thread.MIN_PRIORITY ? p : Thread.MIN_PRIORITY);
        regenThread.start();
    }


    boolean cycle = false;

    @Override
    public void onMeasureMode(boolean selected, int mode)
    {
        // Any panorama edit in progress is concluded before the measure mode changes.
        m_PanoramaEditor.conclude();
        super.onMeasureMode(selected, mode);
    }

    /*
     * Show hide the renderer panel
     * @param show
     */
    @Override
    protected void onShowRenderer( boolean show)
    {
        // Showing the renderer: a maximized panoramic panel only clears its button, while an upper
        // row that fills the view gets its saved center location back. A saved lower location at
        // the far right is replaced by width/1.4, so the renderer does not reopen hidden.
        if( show)
        {
            if( panoramicIsMaximized())
            {
                m_PanelPS.setMaximizeButtonState( false);
            }
            else if( m_CenterPanel.getDividerLocation() == getMaxCenterLocation())
            {
                m_CenterPanel.setDividerLocation( m_PrevCenterLocation);
            }
            if( m_PrevLowerLocation == getMaxLowerLocation())
            {
                m_PrevLowerLocation = (int) (m_CenterPanel.getWidth()/1.4);
            }
            m_LowerPanel.setDividerLocation( m_PrevLowerLocation);
            m_PanelFiFo.open( 3);
            m_RendPanel.setVisible( true);
            m_RendererPanel.setVisible(true);
        }
        else
        {
            // Hiding the renderer: the split pane's last divider location is saved before the
            // divider moves to the far right, so showing it again can return there.
            m_PrevLowerLocation = m_LowerPanel.getLastDividerLocation();
            m_LowerPanel.setDividerLocation(getMaxLowerLocation());
            if( rendIsMaximized())
            {
                m_RendererPanel.setIsMaximized(false);
                m_IsMaximized = false;
            }
            m_PanelFiFo.close( 3);
            m_RendPanel.setVisible( false);
        }
    }

    /*
     * Returns true if the axial panel is maximized
     */
    private boolean axialIsMaximized()
    {
        // PA fills the view when the upper row fills the center and the upper divider is at 0.
        return m_CenterPanel.getDividerLocation() == getMaxCenterLocation() && m_UpperPanel.getDividerLocation() == 0;
    }

    /**
     * Returns true if the sagittal panel is maximized
     */
    private boolean sagittalIsMaximized()
    {
        // PS fills the view when the upper row fills the center and the upper divider is at its
        // maximum.
        return m_CenterPanel.getDividerLocation() == getMaxCenterLocation() && m_UpperPanel.getDividerLocation() == getMaxUpperLocation();
    }

    /**
     * Returns true if the panoramic panel is maximized
     */
    private boolean panoramicIsMaximized()
    {
        // Panoramic fills the view when the lower row fills the center and the renderer side is
        // collapsed.
        return m_CenterPanel.getDividerLocation() == 0 && m_LowerPanel.getDividerLocation() == getMaxLowerLocation();
    }

    /**
     * Returns true if the renderer is maximized
     */
    private boolean rendIsMaximized()
    {
        // The renderer fills the view when both the center and the lower dividers are at 0.
        return m_CenterPanel.getDividerLocation() == 0 && m_LowerPanel.getDividerLocation() == 0;
    }


    private void setScrollBarVisibleState()
    {
        // Everything is made visible first, and each collapsed area is then hidden again. The
        // order means a panel is hidden when any divider collapses it.
        m_PanelAS.setScrollBarVisible( true);
        m_PanelPS.setScrollBarVisible( true);
        m_PanelSS.setScrollBarVisible( true);
        if( m_RendererPanel != null)
        {
            m_RendererPanel.setVisible(true);
        }
        if( m_CenterPanel.getDividerLocation() == 0)
        {
            m_PanelSS.setScrollBarVisible( false);
            m_PanelAS.setScrollBarVisible( false);
        }
        if( m_CenterPanel.getDividerLocation() == getMaxCenterLocation())
        {
            m_PanelPS.setScrollBarVisible(false);
            m_RendererPanel.setVisible( false);
        }
        if( m_UpperPanel.getDividerLocation() == 0)
        {
            m_PanelSS.setScrollBarVisible( false);
        }
        if( m_UpperPanel.getDividerLocation() == getMaxUpperLocation())
        {
            m_PanelAS.setScrollBarVisible(false);
        }
        if( m_LowerPanel.getDividerLocation() == 0)
        {
            m_PanelPS.setScrollBarVisible(false);
        }
        if( m_LowerPanel.getDividerLocation() == getMaxLowerLocation())
        {
            m_RendererPanel.setVisible(false);
        }
    }

    @Override
    protected void setPrintablePanels()
    {
        // Only panels visible under the current divider positions are offered for printing or
        // saving. Each scroll panel is added with its row count; the renderer is added as a
        // single-panel group.
        m_ViewSaveDlg.setActionController( m_Controller);
        if( m_CenterPanel.getDividerLocation() != 0 && m_UpperPanel.getDividerLocation() != 0)
        {
            m_ViewSaveDlg.addPanelGroup( m_PanelSS.getVisiblePanels(), m_PanelSS.getRowCnt(), true, false, false, false);
        }
        if( m_CenterPanel.getDividerLocation() != 0 && m_UpperPanel.getDividerLocation() != getMaxUpperLocation())
        {
            m_ViewSaveDlg.addPanelGroup( m_PanelAS.getVisiblePanels(), m_PanelAS.getRowCnt(), true, false, false, false);
        }
        if( m_RendererPanel == null)
        {
            if( m_CenterPanel.getDividerLocation() != getMaxCenterLocation())
            {
                m_ViewSaveDlg.addPanelGroup( m_PanelPS.getVisiblePanels(), m_PanelPS.getRowCnt(), false, true, false, false);
            }
        }
        else
        {
            if( m_CenterPanel.getDividerLocation() != getMaxCenterLocation() && m_LowerPanel.getDividerLocation() != 0)
            {
                m_ViewSaveDlg.addPanelGroup( m_PanelPS.getVisiblePanels(), m_PanelPS.getRowCnt(), false, true, false, false);
            }
            if( m_CenterPanel.getDividerLocation() != getMaxCenterLocation() && m_LowerPanel.getDividerLocation() != getMaxLowerLocation())
            {
                IPrintablePanel[] panels = { m_RendererPanel};
                m_ViewSaveDlg.addPanelGroup( panels, 1, false, false, true, false);
            }
        }
        m_ViewSaveDlg.setupDialog();
    }

    // Array of the selected panels in the combo box
    private ArrayList<Integer> m_SelectedPanels = new ArrayList<Integer>();

    //----------------------------------------------------------------------------
    /** Processes selection for the render settings combo box.
     */
    //----------------------------------------------------------------------------
    @Override
    public void onRendSettingsComboAction()
    {

        String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();

        // The selection is cleared on every call. If the combo is hidden or empty, it stays empty.
        m_SelectedPanels.clear();

        if(m_RendSettingsSelectionCombo.isVisible() && item != null)
        {
            // The hard-tissue preset enables the brightness and contrast sliders; the soft-tissue
            // preset disables them.
            if(item == REND_HARD_TISSUE)
            {
                m_RendBrightnessSlider.setEnabled(true);
                m_RendBrightnessLabel.setEnabled(true);
                m_RendContrastSlider.setEnabled(true);
                m_RendContrastLabel.setEnabled(true);
                RxLogWriter.LOG.debug("PanoramicUI - RendSettingsSelectionCombo()  3D REND PANEL SELECTED");
            }
            else if(item == REND_SOFT_TISSUE)
            {
                m_RendBrightnessSlider.setEnabled(false);
                m_RendBrightnessLabel.setEnabled(false);
                m_RendContrastSlider.setEnabled(false);
                m_RendContrastLabel.setEnabled(false);
                RxLogWriter.LOG.debug("PanoramicUI - RendSettingsSelectionCombo()  3D REND PANEL SOFTTISSUE SELECTED");
            }
            // a single panoramic panel is selected; "All Panoramics" selects every rendered panel
            else if(item != "All Panoramics")
            {
                RxLogWriter.LOG.debug("PanoramicUI - RendSettingsSelectionCombo()  PANEL SELECTED: " + item);
                // select the panel with the matching title
                for( Integer i : m_PanelPS.getVisiblePanelPositions())
                {
                    PanoramicPanel p = m_PanelPS.getVisiblePanelById(i);
                    if( p.getPanelTitle().compareTo(item) == 0)
                    {
                        RxLogWriter.LOG.debug("PanoramicUI - RendSettingsSelectionCombo()  add id: " + p.getPosition() + " title: " + p.getPanelTitle());
                        m_SelectedPanels.add( p.getPosition());
                        break;
                    }
                }
                m_RendBrightnessSlider.setEnabled(true);
                m_RendBrightnessLabel.setEnabled(true);
                m_RendContrastSlider.setEnabled(true);
                m_RendContrastLabel.setEnabled(true);
            }
            else
            {
                RxLogWriter.LOG.debug("PanoramicUI - RendSettingsSelectionCombo()  ALL PANEL SELECTED m_VisiblePanels: " + m_PanelPS.getVisiblePanelPositions().size());
                // "All Panoramics" selects every visible panel whose render mode is not
                // REND_NOREND.
                for( Integer i : m_PanelPS.getVisiblePanelPositions())
                {
                    PanoramicPanel p = m_PanelPS.getVisiblePanelById( i);
                    RenderMode m = p.getRendMode();
                    RxLogWriter.LOG.debug("PanoramicUI - RendSettingsSelectionCombo() ALL: check id: "
                                        + p.getPosition() + " title: " + p.getPanelTitle() + " rendMode:" + m);
                    if( m != RenderMode.REND_NOREND)
                    {
                        RxLogWriter.LOG.debug("PanoramicScrollPanel - RendSettingsSelectionCombo()  ALL: add id: " + p.getPosition() + " title: " + p.getPanelTitle());
                        m_SelectedPanels.add(p.getPosition());
                    }
                }
                m_RendBrightnessSlider.setEnabled(true);
                m_RendBrightnessLabel.setEnabled(true);
                m_RendContrastSlider.setEnabled(true);
                m_RendContrastLabel.setEnabled(true);
            }
            // The sliders are refreshed for the new selection.
            updateRendSliderValues();
        }
    }

    // Fills the combo-box with the tissue presets and all visible rendered panoramic panels
    public void updateRendSelectionCombo()
    {
        if( m_RendSettingsSelectionCombo != null)
        {
            // The combo is disabled while it is rebuilt, and its previous selection is captured
            // before all items are removed.
            m_RendSettingsSelectionCombo.setEnabled( false);

            final String prevSelect = (String) m_RendSettingsSelectionCombo.getSelectedItem();
            m_RendSettingsSelectionCombo.removeAllItems();

            m_RendSettingsSelectionCombo.addItem(REND_HARD_TISSUE);
            m_RendSettingsSelectionCombo.addItem(REND_SOFT_TISSUE);

            m_RendSettingsSelectionCombo.setSelectedIndex(0);

            // Only visible panels that have options with a render mode other than REND_NOREND are
            // listed, by panel title.
            for( Integer i : m_PanelPS.getVisiblePanelPositions())
            {
                SliceViewOptions opts = m_Controller.getSubSliceViewOptions(i, "PP");
                if( opts != null)
                {
                    RenderMode mode = opts.getRenderMode();
                    RxLogWriter.LOG.debug("updateSelectedRendPanel add: " + mode.toString());
                    if( mode != RenderMode.REND_NOREND)
                    {
                        m_RendSettingsSelectionCombo.addItem( m_PanelPS.getVisiblePanelById(i).getPanelTitle());
                    }
                }
            }

            // "All Panoramics" is added only when more than three items exist, that is, with at
            // least two rendered panels; for example, 2 presets plus 2 panels gives 4 items.
            if( m_RendSettingsSelectionCombo.getItemCount() > 3)
            {
                m_RendSettingsSelectionCombo.addItem("All Panoramics");
            }
            // The previous selection is selected again if it is still in the list; otherwise the
            // first preset, index 0, stays selected.
            if(m_RendSettingsSelectionCombo.getItemCount() > 2 && prevSelect != null)
            {
                for(int i=0; i<m_RendSettingsSelectionCombo.getItemCount(); i++)
                {
                    String item = m_RendSettingsSelectionCombo.getItemAt(i);
                    if( item.equals(prevSelect))
                    {
                        m_RendSettingsSelectionCombo.setSelectedIndex(i);
                    }
                }
            }
            if(m_RendSettingsSelectionCombo.getItemCount() > 1)
            {
                m_RendSettingsSelectionCombo.setEnabled( true);
            }
            m_RendSettingsSelectionCombo.revalidate();
        }
    }

    //clearSelectedPanels and select the first item of the combo  box
    private void clearSelectedRendPanel()
    {
        if( m_RendSettingsSelectionCombo != null)
        {
            // Selecting index 0 returns the combo to the hard-tissue preset.
            m_RendSettingsSelectionCombo.setEnabled( true);
            m_RendSettingsSelectionCombo.setSelectedIndex( 0);
        }
    }

    /*
     * Adjusts the render value of the panoramic panel with the given title
     * @param selItem title of the panel
     * @param attribId: attribute ID of the slider
     * @param value: new value of the slider
     */
    @Override
    protected void adjustRendOfSelectedPanorama( String selItem, int attribId, double value)
    {
        SliceViewOptions opts = null;

        // An unknown title changes nothing. A match sends a single-position list to the controller
        // for "PP".
        PanoramicPanel p = m_PanelPS.getPanelWithTitle( selItem);
        if( p != null)
        {
            ArrayList<Integer> positions = new ArrayList<Integer>();
            positions.add( p.getPosition());
            m_Controller.adjustPanoramaRend( "PP", attribId, value, positions);
        }
    }

    /*
     * returns the slice view options of a particular panoramic panel
     * @param selItem
     * @return the slice view options (null if not existing)
     */
    @Override
    protected SliceViewOptions getSliceViewOptionsOfSelectedPanorama( String selItem)
    {
        SliceViewOptions opts = null;

        // Returns null when no panel has the given title.
        PanoramicPanel p = m_PanelPS.getPanelWithTitle( selItem);
        if( p != null)
        {
            int position = p.getPosition();
            opts = m_Controller.getSubSliceViewOptions(position, "PP");
            return opts;
        }
        return null;
    }

    /**
     * Register all commands for the overall interaction
     */
    private void registerCommands()
    {
        // The commands come from the panorama editor and are registered when createGUI runs;
        // setSuperPan depends on that registration.
        RxCommandExecutor.register(RxCommandKey.PanoramicUI.SET_AUTO_FIT_ON, m_PanoramaEditor.getCommandAutofit());
        RxCommandExecutor.register(RxCommandKey.PanoramicUI.SET_AUTO_FOCUS_ON, m_PanoramaEditor.getCommandAutofocus());
        RxCommandExecutor.register(RxCommandKey.PanoramicUI.SET_DRAW_CURVE_TOOL_ON, m_PanoramaEditor.getCommandSetDrawToolOn());
        RxCommandExecutor.register(RxCommandKey.PanoramicUI.SET_MAP_ON, m_PanoramaEditor.getCommandMap());
    }

    @Override
    public void hideSubmodule()
    {
    }

    @Override
    public void showSubmodule()
    {
    }

    @Override
    protected List<AbstractButton> getAdditionalRendButtons()
    {
        // This screen adds no extra renderer buttons.
        return Collections.emptyList();
    }

    public static void setSuperPan()
    {
        // Runs the map command registered in registerCommands.
        RxCommandExecutor.execute(RxCommandKey.PanoramicUI.SET_MAP_ON);
    }

}
