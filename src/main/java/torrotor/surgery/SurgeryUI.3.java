/*
 * Builds the surgery-planning controls of the 3D imaging view and handles them: a toolbar with
 * three toggle actions (automatic osteotomy templates, target occlusion import, bone segment move
 * mode), a post-planning toolbar, an overlay transparency slider, and a floating dialog that holds
 * the bone segment tree. The button actions work on the controller, renderer panel and surgery
 * container. They also set the selected state of related toggle buttons so that each button
 * matches what the renderer shows. initSegmentTreeDialog must create the tree dialog before
 * openSegmentTreeDialog is called. Tree selection changes reach the move panel through
 * selectedSegmentsChanged. Saving, annotation removal and visibility resets all walk the segment
 * hierarchy that starts at m_RootSegment.
 */
package torrotor.surgery;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import cyrerex.WindowGlue;

import ralradex.tools.RxLogWriter;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;

public class SurgeryUI extends AbstractUI implements ModuleChangeListener, SliceChangeListener, ActionModeChangeListener, ModelChangeListener
{
    private SurgerySurfacePanel     m_SurfacePanel           = null;


    // toolbar buttons
    private SurgeryMoveModePanel m_SpinnerPanel;                 // layover panel with slider controls

    private AutoCutPanel          m_AutoCutPanel;
    private JToggleButton         m_FittingDialogButton;
    private JToggleButton         m_AutocutButton;
    /**
     * Package-visible, not private, so other classes in this package can read or toggle the
     * move-mode button.
     */
    JToggleButton                 m_MoveModeButton;
    private JToggleButton         m_ShowRotationAxisButton;
    private JToggleButton         m_ShowGridButton;

    // tree button
    private JToggleButton         m_ShowSegmentTreeButton;

    // dental model button
    private JToggleButton         m_ShowDentalModels;

    // OverlayTransparency
    protected final JSlider  m_OverlayTransparencySlider = new JSlider(0, 0, 255, m_OverlayTransparencyDefault);
    /**
     * Shows the slider value as a whole percentage of 255 using integer division: 255 gives
     * "100%", and 128 gives 12800/255 = 50, so "50%".
     */
    protected final JLabel   m_OverlayTransparencyLabel  = new JLabel(Integer.toString(m_OverlayTransparencyDefault * 100 / 255) + "%");
    protected ChangeListener m_OverlayTransparencySliderChangeListener;

    // Document containers
    private CBoneSegment      m_RootSegment;
    /**
     * The surgery container that the osteotomy panel is initialised with, that saves the data, and
     * that resets segment visibility when move mode ends.
     */
    private SurgeryContainer  surgeryContainer_;

    private SegmentTreeDialog segmentTreeDialog_ = null;
    private SegmentTreePanel  segmentTreePanel_  = null;

    public SegmentTree m_SegmentTree;
    private WindowGlue m_windowGlue;

    /**
     * While true, refreshTreeNow returns at once, so callers can batch segment changes without the
     * tree rebuilding after each one.
     */
    private boolean m_freezeSegmentTree = false;

    protected JPanel createSurgicalToolsButtonPanel() 
    {
        Action action             = null;
        boolean isModeButton      = true;
        boolean toggleButton      = true;
        //----------------------------------------------------------------------------------
        // Initialize
        //----------------------------------------------------------------------------------
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();     
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);      
        isModeButton = false;
        toggleButton = true;

        //----------------------------------------------------------------------------------
        // 1. Create segment osteotomies
        //----------------------------------------------------------------------------------
        action = new AbstractAction() 
        {
            public void actionPerformed(ActionEvent e) 
            {
                // The work runs on a new thread, so actionPerformed returns at once and the
                // renderer and panel calls below run off the event thread.
                Thread actionThread = new Thread() 
                {
                    public void run() 
                    { 
                        AbstractButton b = ((AbstractButton) e.getSource());
                        // Surgery mode and voxel-rendering permission follow the button state
                        // before the init check, so they change even when the check then cancels
                        // the action.
                        resetSurgeryMode(b,b.isSelected());
                        m_SurfacePanel.allowSwitchingToVoxelRendering(b.isSelected()); 
                        m_SurfacePanel.updatePanel();

                        // If the check fails the button is deselected and nothing else happens;
                        // the rendering panel and landmark configuration stay as they were.
                        if (checkIfInitIsDone("initialize automatic cutting templates") == false) 
                        {
                            b.setSelected(false);
                            return;
                        }
   
                        // The surface-segment rendering panel is chosen in both branches, on
                        // switch-on and on switch-off.
                        setCorrectRenderingPanel(RendererPanelRT.SHOW_SURFACE_SEGMENTS);
   
                        if (b.isSelected()) 
                        {
                            // init UI when starting templates
                            m_ShowDentalModels.setEnabled(false);
                            // Turning templates on also hides the target occlusion model, the
                            // orientation planes and the rotation axis, and shows ceph points,
                            // with each related toggle button set to match.
                            m_Controller.setCurrentLandmarkConfiguration(10);
                            m_AutoCutPanel.init(surgeryContainer_,segmentTreePanel_.getTreeTransferHandler());
                            m_Controller.setVisibilityOfTargetOcclusionModel(false,false);
                            m_Controller.setShowRootPoints(true); 
                            m_ShowOrientationPlanesButton.setSelected(false);
                            m_ShowRotationAxisButton.setSelected(false);
                            m_ButtonXYZPlane.setSelected(false);
                            m_ShowCephPointsButton.setSelected(true);
                            setVisibilityOfHeadOrientationPlanes(false);
                            setVisibilityOfCephPoints(true);
                            m_RendererPanel.setShowRotationAxis(false,false); 
   
                            updateRenderingPlaneVisibility();
                            // Segments go back to their initial position before the osteotomy
                            // panel is shown and cutting-plane editing is enabled.
                            setSegmentsToInitialPosition();
                            m_AutoCutPanel.setVisible(b.isSelected()); 

                            m_Controller.setModifyCuttingPlanesMode(getUIKey(),true); 
                            // Planes are attached only after modify-cutting-planes mode is turned
                            // on for this UI key.
                            m_AutoCutPanel.attachPlanes();
                        } else 
                        {
                            // Switching templates off only resets the landmark configuration; the
                            // other visibility flags changed on switch-on are left as they are.
                            m_Controller.setCurrentLandmarkConfiguration(-1); 
                        }
                    }
                };
                actionThread.start();
            }
        };
        
        m_AutocutButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_auto_cut.png"), ResImg3D.loadIcon("i_auto_cut_S.png"), null, ResImg3D.TIP_SURGERY_CREATE_OSTEOTOMIES, toggleButton, "ResImg3D.TIP_SURGERY_CREATE_OSTEOTOMIES");
        m_AutocutButton.setSelected(false);
        buttonList.add(m_AutocutButton); 

        //----------------------------------------------------------------------------------
        // 2. Attach target occlusion model
        //----------------------------------------------------------------------------------
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) 
            {
                AbstractButton b = ((AbstractButton) e.getSource());
                resetSurgeryMode(b,b.isSelected());

                if (checkIfInitIsDone("import target occlusion") == false) 
                {
                    b.setSelected(false);
                    return;
                }
                
                if (b.isSelected())
                {
                    launchFittingDialog();
                }
                // The toggle works as a push button: it is always deselected once the fitting
                // dialog call returns, so it never stays selected.
                b.setSelected(false);
            }
        };
        m_FittingDialogButton = (JToggleButton) ButtonFactory.createButton(action,
                ResImg3D.loadIcon("i_imp_planscan.png"),
                ResImg3D.loadIcon("i_imp_planscan_s.png"), null,
                ResImg3D.TIP_SURGERY_IMPORT_TARGET_OCCLUSION, true,
                "ResImg3D.L_SURGERY_IMPORT_TARGET_OCCLUSION");
        buttonList.add(m_FittingDialogButton);    
        
        //----------------------------------------------------------------------------------
        // 3. Add move button
        //----------------------------------------------------------------------------------                                                               
        isModeButton = false;
        toggleButton = true;
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            { 
                AbstractButton b = ((AbstractButton) e.getSource());
                resetSurgeryMode(b,b.isSelected());
                                                              
                // In accuracy mode the init check is skipped, so segments can be moved before
                // initialisation is done.
                if(cephContainer_.isAccuracyMode_ == false)  
                {
                    if(checkIfInitIsDone("move bone segments") == false) 
                    {
                        b.setSelected(false);
                        return;
                    }
                }                                                                
                
                // The controller's move mode follows the button state before any panel changes, in
                // both directions.
                m_Controller.setMoveMode(getUIKey(), b.isSelected());

                if (b.isSelected()) 
                { 
                    // Entering move mode shows the rotation axis, hides orientation planes and
                    // overlays, and opens the slider panel prepared for the current selection.
                    setVisibilityOfHeadOrientationPlanes(false);
                    m_ShowOrientationPlanesButton.setSelected(false);
                    
                    m_RendererPanel.setShowRotationAxis(true, false);
                    m_ShowRotationAxisButton.setSelected(true);
                    
                    m_ButtonShowOLns.setSelected(false);
                    onToggleOverlay(false);

                    m_SpinnerPanel.initMoveModePanel();
                    m_SpinnerPanel.setVisible(true);
                } 
                else 
                { 
                    // Leaving move mode restores the overlay, resets the landmark configuration,
                    // turns off the grid in both button and renderer, and makes every segment
                    // below the root visible again.
                    m_ButtonShowOLns.setSelected(true);
                    onToggleOverlay(true);
                    m_Controller.setCurrentLandmarkConfiguration(-1);
                    m_RendererPanel.setShowRotationAxis(false, false);
                    m_ShowRotationAxisButton.setSelected(false);
                    m_SpinnerPanel.setVisible(false);
                    
                    m_ShowGridButton.setSelected(false);
                    m_RendererPanel.setShowMeasurementGrid(m_ShowGridButton.isSelected());
                    
                    surgeryContainer_.setSegmentVisibilityRecursively(m_RootSegment, true);
                }
                
                // Panel slot 0 is closed while the move panel is visible; otherwise it is opened
                // only when an image is loaded.
                if (m_SpinnerPanel.isVisible()){ m_PanelFiFo.close(0); } else if (m_ImageController.imageAvailable()) { m_PanelFiFo.open(0); }
            }
        };
        m_MoveModeButton = (JToggleButton) ButtonFactory.createButton(action, ResImg3D.loadIcon("i_gimball_32.png"), ResImg3D.loadIcon("i_gimball_32_s.png"), null, ResImg3D.T_SURGERY_PLAN_MOVEMENTS, toggleButton, "ResImg3D.T_SURGERY_PLAN_MOVEMENTS");
        m_MoveModeButton.setSelected(false);
        buttonList.add(m_MoveModeButton);       
        //----------------------------------------------------------------------------------
        // all done, so create panel
        //----------------------------------------------------------------------------------
        int buttonsPerRow = 6;
        // Buttons appear in the order they were added to the list: osteotomies, target occlusion,
        // then move mode.
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_SURGERY_SURGICAL_TOOLS, buttonList, -buttonsPerRow,     RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY,     RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S3, true, false);
        buttonPanel.add(tbg0);
        buttonPanel.setBackground(LAFConstants.grey7);
        buttonPanel.setOpaque(false);
        
        return( buttonPanel);
    } 
    
    /**
     * The change listener is removed around setValue, so a value set from code updates the label
     * without firing the slider's own handler. Setting the value the slider already has does
     * nothing.
     */
    public void setOverlayTransparency(int transparency)
    {
        if(m_OverlayTransparencySlider.getValue()!=transparency)
        {
            m_OverlayTransparencySlider.removeChangeListener(m_OverlayTransparencySliderChangeListener);
            m_OverlayTransparencySlider.setValue(transparency);
            updateOverlayTransparencyLabel();
            m_OverlayTransparencySlider.addChangeListener(m_OverlayTransparencySliderChangeListener);
        }
    }

    /**
     * Returns the raw slider value in 0..255 and writes the label as a truncated percentage, e.g.
     * 200 gives 20000/255 = 78, so "78%".
     */
    protected int updateOverlayTransparencyLabel()
    {
        int overlayTransparency = m_OverlayTransparencySlider.getValue();
        m_OverlayTransparencyLabel.setText( Integer.toString( overlayTransparency * 100 / 255 ) + "%" );
        return overlayTransparency;
    }

    /**
     * The dialog is created only once. Later calls keep the existing instance and its position.
     */
    private void initSegmentTreeDialog() 
    {
        if(segmentTreeDialog_==null)
        {
            segmentTreeDialog_ = new SegmentTreeDialog(this.m_windowGlue.getJFrame(), segmentTreePanel_);
            Dimension ss = this.m_DialogOwner.getSize();
            // Both coordinates come from the owner's width: a width of 1600 places the dialog at
            // (200, 133).
            segmentTreeDialog_.setLocation((int) (ss.width / 8.0), (int) (ss.width / 12.0));
                   
            segmentTreeDialog_.addComponentListener(new ComponentAdapter() 
            {
                public void componentHidden(ComponentEvent e) 
                {
                    // Hiding the dialog by any route turns the tree selection listener off and
                    // clears the tree button, which keeps the button in line with dialog
                    // visibility.
                    disableSegmentTreeSelectionListener();
                    m_ShowSegmentTreeButton.setSelected(segmentTreeDialog_.isVisible());
                }
            });
        }
    }

    /**
     * segmentTreeDialog_ must already exist. The tree is refreshed and its selection listener
     * enabled before the dialog becomes visible, so the first selection events see current data.
     */
    public void openSegmentTreeDialog()
    {
        if(!this.segmentTreeDialog_.isVisible())
        {
            refreshTreeNow();
            enableSegmentTreeSelectionListener();
            m_ShowSegmentTreeButton.setSelected(true);
            this.segmentTreeDialog_.setVisible(true);
        }
    }
    
    private void closeSegmentTreeDialog()
    {
        if(segmentTreeDialog_.isVisible())
        {
            segmentTreeDialog_.setVisible(false);
        }
    }
    
    protected LinkedList<AbstractButton> createTreeButtons() 
    {
        LinkedList<AbstractButton> list = new LinkedList<AbstractButton>();
        
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        JButton clearBtn = new JButton("Clear");
        
        // Clear is ignored while no segment tree exists.
        clearBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (m_SegmentTree!=null) {
                    clearTreeSelection();
                }
            }
        });
        
        JButton refreshBtn = new JButton("Refresh");
        refreshBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshTreeNow();
            }
        });
        
        
        JButton prepareSaveBtn = new JButton("Save");
        prepareSaveBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                prepareSave();
            }
        });
        
        list.add(clearBtn);
        list.add(refreshBtn);
        list.add(prepareSaveBtn);
        
        return list;
    }
    
    /**
     * Shows a wait cursor, pauses 200 ms, saves the surgery container and updates references, then
     * restores the default cursor and sets the root segment as image 0.
     */
    protected void prepareSave() {
        long startTime = System.currentTimeMillis();
        
        try {
            // Any Exception, including an interrupted sleep, is logged and skips the rest of the
            // block, so the cursor reset and setCImage do not run; the duration is still logged.
            try {
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                Thread.sleep(200);
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                
                
                RxLogWriter.LOG.debug("DEBUG: Surg tree save initiating...");
                surgeryContainer_.saveDataAndUpdateReferences();
                RxLogWriter.LOG.debug("DEBUG: Surg tree saving done.");
                
                
                this.setCursor(Cursor.getDefaultCursor());
                m_ImageController.setCImage(m_RootSegment, 0);
            } catch(Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        } catch(Throwable e) {
           throw(e);
        }
        
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        RxLogWriter.LOG.debug("DEBUG: SurgeryUI.prepareSave() duration: "+duration+"ms");
        
    }
    
  
        
    /**
     * Clears the controller's anatomic landmarks, marks the segment annotations as deleted, then
     * refreshes the tree, unless the tree is frozen.
     */
    public void removeAnnotations() {
        m_Controller.deleteAnatomicLandmarks(m_Controller.getAnatomicLandmarks(-1));
        deleteCAnnotationsRecursively(m_RootSegment);
        refreshTreeNow();
    }
    
    /**
     * Walks the segment hierarchy depth-first from the given segment, visiting its own annotations
     * before its children.
     */
    private void deleteCAnnotationsRecursively(CBoneSegment segment) {
        LinkedList<CAnnotation> cannos = segment.getActiveCAnnotations();
        
        if(cannos!=null && !cannos.isEmpty()) {
            Iterator<CAnnotation> cannoIter =  cannos.iterator();
            while(cannoIter.hasNext()) {
                CAnnotation canno = cannoIter.next();
                // Annotations with a positive ID are only flagged as deleted and stay in the list;
                // all others are removed. IDs [5, 0, -1] leave only 5, flagged as deleted.
                if(canno.getAnnotationID() > 0) {
                    canno.setDeleted();   
                } else {
                    // Removal goes through the iterator, so the list can change while it is being
                    // walked without a ConcurrentModificationException.
                    cannoIter.remove();
                }
            }
        }
            
        ArrayList<CBoneSegment> childSegments = segment.getChildSegments(true);
        if(childSegments!=null && !childSegments.isEmpty()) {
            for(CBoneSegment elem: childSegments) {
                deleteCAnnotationsRecursively(elem);
            }
        }
    }
    

    /**
     * Clears the Swing tree selection and every segment's selected flag, passes the resulting
     * selection to the move panel, and then repaints the tree panels.
     */
    public void clearTreeSelection() {
        m_SegmentTree.getSelectionModel().clearSelection();
        segmentTreePanel_.setSegmentSelectedRecursively(m_RootSegment, false);
        m_SpinnerPanel.setSelectedSegment(segmentTreePanel_.getSelectedSegments());
        segmentTreePanel_.refreshTreePanels(); 
    }
    
    public void setFreezeSegmentTree(boolean flag) {
        m_freezeSegmentTree = flag;
    }
    
    public void refreshTreeNow() {
        if(m_freezeSegmentTree) return;
        
        // No refresh happens until a segment tree exists.
        if(m_SegmentTree!=null) {
            segmentTreePanel_.refreshTreeNow();
        }
    }
    
    /**
     * Sends the tree's current selection to the move panel and updates the controller's generation
     * state for this UI key, based on whether an image is loaded.
     */
    public void selectedSegmentsChanged() {        
        m_SpinnerPanel.setSelectedSegment(segmentTreePanel_.getSelectedSegments());
        m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable(), 0);
    }
    
    public void setSegmentSelectionManually(ArrayList<CBoneSegment> selectedSegments) {
        segmentTreePanel_.setSegmentSelectionManually(selectedSegments);
    }
    
    public SegmentTreePanel getSegmentTreePanel() {
        return segmentTreePanel_;
    }
    
    /**
     * Called when the tree dialog is hidden, so tree selection events stop while it is not shown.
     */
    public void disableSegmentTreeSelectionListener() {
        segmentTreePanel_.disableTreeSelectionListener();
    }
    
    public void enableSegmentTreeSelectionListener() {
        segmentTreePanel_.enableTreeSelectionListener();
    }
    
    public ArrayList<CBoneSegment> getManuallySelectedSegments() {
        return segmentTreePanel_.getManuallySelectedSegments();
    }
    
    /**
     * Wraps the post-work buttons in the same toolbar layout as the surgical tools, under the
     * post-planning label and sub-toolbar id, inside a centred vertical panel.
     */
    protected JPanel createPostPlanningPanel()
    {
        LinkedList<AbstractButton> buttonList = createPostWorkButtons();

        // create main panel, stacking sub-panels vertically        
        JPanel toolsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        toolsPanel.setOpaque(false);
        toolsPanel.setBackground(LAFConstants.grey7);
        toolsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buttonPanel.setBackground(LAFConstants.grey7);
        toolsPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        int buttonsPerRow = 6;
        JPanel tbg0 = RomexisToolBar.createToolBarPanel(ResImg3D.L_SURGERY_POST_PLANNING, buttonList, -buttonsPerRow,     RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY,     RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S4, true, false);
        buttonPanel.add( tbg0 );

        return toolsPanel;
    }
}
