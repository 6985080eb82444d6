/*
 * Displays a voxel cube in three scroll panels along X, Y and Z, plus an optional rendering panel,
 * and keeps them in step with module, image, action mode and slice change events. The constructor
 * hands the controllers to the base class, builds the GUI, loads local settings and registers
 * commands, in that order. getViewAttributes gathers each direction's thickness, distance, mirror
 * mode and panel and row counts into ViewAttrib lists. createRadiologyView and the image-change
 * handler attach those lists to a CView3d taken from the first orientation. The handlers share
 * m_Selected, m_RestoringNeeded, m_CurrentModel2D and the resample combo, whose action listener is
 * detached while code sets its selection so that m_ResamplingAction does not fire.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;

import torrotor.capture.IArtefactCtrl;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.NerveEditor;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.orca_ai.OrcaAI;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.FreeRegionGrowDlg;
import torrotor.panoramic.RegionGrowDlg;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceModelPanoramic;
import torrotor.renderer.RendererPanelRT;
import torrotor.segmentation.JawSegmentationWizard;
import torrotor.segmentation.TrackingBallSegmentationDialog;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;
import sellemex.melmetra.ViewAttrib;

/**
 * Listens to module, slice and action mode changes, and serves as the artefact control, for the
 * explorer layout identified by the key "E".
 */
public class VoxelCubeUI
     extends AbstractUI
     implements IArtefactCtrl,
         ModuleChangeListener,
         SliceChangeListener,
         ActionModeChangeListener
{
    static private final long serialVersionUID = 1L;

    /**
     * The ID number of the image
     */
    private int m_CurrentImageId;

    /**
     * The scroll panels of x, y, z direction
     */
    private ScrollPanel m_PanelX,m_PanelY,m_PanelZ;
    
    /**
     * The container panels for x, y, z and rendering views
     */
    private JPanel m_ContainerX, m_ContainerY, m_ContainerZ, m_ContainerR;
    
    /**
     * Flag which specifies if some components should be restored
     */
    private boolean m_RestoringNeeded = true;

    /**
     * The central panel with the scroll panels
     */
    private JPanel  m_CenterPanel;
    JPanel m_CenterPanelLeft;
    JPanel m_CenterPanelRight;

    /**
     * Toggle buttons for the view directions
     */
    private JToggleButton m_ButtonVFront;
    private JToggleButton m_ButtonVBack;
    private JToggleButton m_ButtonVLeft;
    private JToggleButton m_ButtonVRight;
    private JToggleButton m_ButtonVUp;
    private JToggleButton m_ButtonVDown;

    /**
     * Listeners of the view direction buttons
     */
    private ActionListener m_FrontVListener;
    private ActionListener m_BackVListener;
    private ActionListener m_RightVListener;
    private ActionListener m_LeftVListener;
    private ActionListener m_UpVListener;
    private ActionListener m_DownVListener;

    private JToggleButton m_CropButton;
    private JToggleButton m_RegionGrowButton;
    private JToggleButton m_FreeRegionGrowButton;
    private JToggleButton m_JawTrackingDlgButton;
    private JToggleButton m_JawSegmentationDlgButton;
    private JToggleButton m_JawTrackingBallDlgButton;
    public JToggleButton m_JawSegmentationWizardButton;
    
    /**
     * Toggle button for the guide mode
     */
    protected JToggleButton m_GuideModeButton;

    /**
     * Toggle button to import IOS scans
     */
    private JToggleButton m_ButtonIOScanImport;


    /**
     * Button to display the dialog for airways segmentation
     */
    private JButton m_AirwaysButton;

    
    /**
     * Button for soft reset
     */
    private AbstractButton m_SoftResetButton;

    
    /**
     * Button for 3D filter settings 
     */
    private AbstractButton m_3DFilterButton;

    /**
     * Button launching the Orca AI CT algorithm
     */
    private JButton m_orcaAIAlgoCTLaunchButton;
    private OrcaAI  m_orcaAI;

    private AirwaysToolDialog m_AirwaysToolDialog;
    /**
     * Toggle button for reslice dialog
     */
    private JToggleButton m_ResliceDlgButton;

    /**
     * The nerve editor
     */
    private NerveEditor m_nerveEditor;
    
    /**
     * Actions
     */
    private Action m_ActionQuickshot;
    

    /**
     * The region grow modal dialog
     */
    private RegionGrowDlg m_RegionGrowDlg;

    /**
     * The free region grow dialog
     */
    private FreeRegionGrowDlg m_FreeRegionGrowDlg;

    private JawSegmentationWizard jawSegmentationWizard_;
    private JPanel jawSegmentationFifoLabel_;
    /**
     * Set to zero at construction; the shown code never changes it.
     */
    private int jawSegmentationFifoIndex_ = 0;//Panel index of segmentation dialog in fifo 
    private TrackingBallSegmentationDialog jawTrackingBallDialog_;
    private JPanel jawTrackingBallFifoLabel_;
    private JPanel jawTrackingBallPanel_;
    private int jawTrackingBallFifoIndex_ = 0;//Panel index of tracking ball dialog in fifo 

    /**
     * Tooth segmentation  Control
     */
    private JPanel m_ToothSegmentationFiFoLabel;
    private ToothSegmentationControlPanel m_ToothSegmentationControl;
    private JPanel m_ToothSegmentationBasePanel;
    public boolean m_ReReconstruct;
    public boolean m_HUCorrection;

    private ReslicerDlg m_ReSlicerDlg;

    /**
     * Segmented tooth navigation
     */
    private JPanel m_ToothSegmentationPanel;
    private SegmentedToothNavigationPanel m_ToothNavigator;
    private JPanel m_ToothNavigationPanel;
    private JPanel m_ToothNavigationLabelPanel;
    private Component m_ToothNavigationPanelPadding;
    private int m_ToothSegFifoIndex = 0;

    protected AirwaysTool m_AirwaysTool;

    /**
     * AI panel and launch buttons
     */
    private Component m_AIPanel;
    private int m_AIFifoIndex;
    private JPanel m_AILabelPanel;
    private JButton m_orcaAIAlgo3DTeethLaunchButton;
    private JButton m_orcaAIAlgo3DBonesLaunchButton;

    boolean isAccuracyMode_ = false;
    private Color old_rend_color;

    /**
     * Constructor
     */
    public VoxelCubeUI( Frame owner,
                        boolean enableRenderer,
                        RendererPanelRT rendererPanel,
                        Img3DModule module,
                        ImageController imageController,
                        ActionController actionController )
    {
        // The orientations given to the base class come from the image controller's explorer set.
        super( owner,
               imageController.getExplorerOrientations(),
               enableRenderer,
               rendererPanel,
               module,
               imageController,
               actionController);
        // The accuracy-test flag is read once here, so property changes made later are not seen by
        // this instance.
        isAccuracyMode_ = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE);
        // m_PanelFiFo is inherited state; it is assigned here, before create_GUI runs, and this
        // class never replaces it.
        m_PanelFiFo = new PanelFiFo( true );
        
        this.create_GUI();
        
        // Local settings load only after the GUI exists. The UI then marks itself selected and
        // registers its commands last.
        module.loadLocalSettings();
        m_Selected  = true;
        
        registerCommands();
    }

    @Override
    protected int getRenderingToolbarSubID()
    {
        // Tells the base class which renderer toolbar sub ID belongs to this explorer UI.
        return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_EXPLORER_RENDERER;
    }

    @Override
    public String getUIKey()
    {
        // This key identifies the UI everywhere in the class: it is compared with event module
        // keys, passed to controller calls and stored as a string attribute on radiology views.
        return "E";
    }

   /**
    * Creates a radiology view for 2D image display.
    */
    @Override
    public CView3d createRadiologyView(String name)
    {
        // Stays null if any step below throws, so a caller gets null rather than a half-built
        // view.
        CView3d view = null;
        try
        {
            view = m_Orientations[0].getView(this);
            view.setViewName(name);
            view.setViewType(7);
            // Attributes of this UI, renderer ones included, come first; any attributes the view
            // already carries are appended after them.
            LinkedList<ViewAttrib> viewAttributes = getViewAttributes(view.getViewID(),true);
            LinkedList<ViewAttrib> crossAttribs   = view.getViewAttributes();
            if (crossAttribs != null)
                viewAttributes.addAll(crossAttribs);
           
            // One extra attribute of type 28 stores this UI's key string against the view ID.
            ViewAttrib viewAttr = new ViewAttrib();
            viewAttr.setViewID(view.getViewID());
            viewAttr.setAttribType(28);
            viewAttr.setStringValue(getUIKey());
            viewAttributes.add(viewAttr);
            
            view.setViewAttributes(viewAttributes);
        }
        catch (Exception e)
        {
            // The failure is logged and swallowed; only the null return reports it.
            RxLogWriter.LOG.error("AbstractUI: createRadiologyView: Exception: ",e);
            RxLogWriter.LOG.catching(e);
        }
        
        return view;
    }

    /**
     * Returns the current view attributes to store all attributes specific to this view for image display. 
     * 
     * @return the list of all view attributes
     */
    @Override
    public LinkedList<ViewAttrib> getViewAttributes(int viewId, boolean includeRenderer)
    {
        // Attributes are added in a fixed order: thickness and distance for Z, X, Y; mirror mode
        // for X, Y, Z; panel and row counts for Z, Y, X; then sharpen, renderer and sub-module
        // entries.
        LinkedList<ViewAttrib> attributes = new LinkedList<ViewAttrib>();
        
        // Thickness (4) and distance (5) per direction
        ViewAttrib viewAttr = createViewAttrib(viewId,4,"Z",Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("Z"))).doubleValue());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,5,"Z",Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("Z"))).doubleValue());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,4,"X",Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("X"))).doubleValue());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,5 ,"X",Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("X"))).doubleValue());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,4,"Y",Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("Y"))).doubleValue());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,5 ,"Y",Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("Y"))).doubleValue());
        attributes.add(viewAttr);
 
        // Mirror mode (54)
        viewAttr = createViewAttrib(viewId,54 ,"X",m_PanelX.getMirrorMode()?1:0);
        attributes.add(viewAttr);        

        viewAttr = createViewAttrib(viewId,54 ,"Y",m_PanelY.getMirrorMode()?1:0);
        attributes.add(viewAttr);        

        viewAttr = createViewAttrib(viewId,54 ,"Z",m_PanelZ.getMirrorMode()?1:0);
        attributes.add(viewAttr);        

        // Panel count (6) and row count (7)
        viewAttr = createViewAttrib(viewId,6,"Z",m_PanelZ.getPanelCnt());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,7,"Z",m_PanelZ.getRowCnt());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,6,"Y",m_PanelY.getPanelCnt());
        attributes.add(viewAttr);
        
        viewAttr = createViewAttrib(viewId,7,"Y",m_PanelY.getRowCnt());
        attributes.add(viewAttr);

        viewAttr = createViewAttrib(viewId,6,"X",m_PanelX.getPanelCnt());
        attributes.add(viewAttr);
        
        viewAttr = createViewAttrib(viewId,7,"X",m_PanelX.getRowCnt());
        attributes.add(viewAttr);
        // Sharpen
        if ( m_ImageController.getSharpen() != 0 )
        {
            viewAttr = createViewAttrib(viewId,22 ,getUIKey(),m_ImageController.getSharpen());
            attributes.add(viewAttr);
        }        

  
        // Renderer only stuff
        if ( includeRenderer && m_RendererPanel != null )
        {
            getRendViewAttributes(viewId,attributes);
        }
        
        // Get attributes of submodules
        String[] moduleKeys = { "X", "Y", "Z" } ; 

        attributes.addAll(getViewSubAttributes(viewId,moduleKeys));

        return attributes;
    }
    
    /**
     * Handles module change events for this UI.
     * 
     * @param event the module change event
     */
    @Override
    public void moduleChangePerformed(ModuleChangeEvent event)
    {
        // on() is called on the event, but its result is not used here.
        int id = event.getID();
        event.on();

        // Only event ID 3 is handled; every other module change ID is ignored.
        if ( id == 3 )
        {
            // The edit state is reset and m_CurrentModel2D is cleared on every module switch,
            // whether this UI is gaining or losing focus.
            m_Controller.setDefaultEditState(getUIKey());

            m_CurrentModel2D = null;

            if ( m_RendereringEnabled )
            {
                // The crop toggle is cleared in both the gaining and losing branches.
                m_CropButton.setSelected(false);

                if ( event.getModuleKey() == getUIKey() )
                {
                    // Scanning the container stops the renderer panel and its maximize buttons
                    // from being added twice. The same flag also forces setSizes when the panel
                    // has just been added again.
                    boolean found = false;
                    for ( Component c : m_ContainerR.getComponents() )
                        if ( c == m_RendererPanel )
                            found = true;
                    if ( ! found )
                    {
                        m_ContainerR.add(m_RendererPanel);
                        
                        m_RendererPanel.addMaximizeButton(m_ActionMaxR,m_ActionRestore);
                    }
                    else
                        RxLogWriter.LOG.debug("VoxelCubeUI:moduleChangePerformed:rendering panel already added to current UI");

                    // After the panel is attached, the X-ray overlay toggle is synced to the
                    // panel's current setting.
                    m_RendXRayOverlayButton.setSelected(m_RendererPanel.getShowXRayOverlay());

                    m_Selected = true;

                    m_Controller.setGenerationState(getUIKey(),m_ImageController.imageAvailable());
                    

                    m_Controller.moduleVisible( getUIKey() );

                    // Sizes are recalculated on the first visit, or whenever the renderer panel
                    // had to be added again.
                    if ( m_FirstVisit || ! found )
                    {
                        setSizes();
                        m_FirstVisit = false;
                    }
                    updateRendButtonStates();
                    updateRendSliderValues();
                    updateRenderingPlaneVisibility();
                    m_RestoringNeeded = true;
                }
                else
                {
                  // On leaving, generation is switched off and the maximize buttons are removed
                  // before the renderer panel is taken out of m_ContainerR.
                  m_Selected = false;
                  m_Controller.setGenerationState(getUIKey(),false,0);
                  m_RestoringNeeded = true;
                  m_RendererPanel.removeMaximizeButton(m_ActionMaxR,m_ActionRestore);
                  m_ContainerR.remove(m_RendererPanel);
                }
            }
            else if ( event.getModuleKey() == getUIKey() )
            {
                m_Selected = true;
                m_Controller.setGenerationState(getUIKey(),m_ImageController.imageAvailable(),0);
            }
            else
            {
                m_Selected = false;
                m_Controller.setGenerationState(getUIKey(),false,0);
            }
        }
    }
        
    /**
     * Handles image change events for this UI.
     * 
     * @param event the image change event
     */
    @Override
    public void imageChangePerformed(ImageChangeEvent event)
    {
        int id = event.getID();
        
        if ( id == 1)
        {
            updateViews();
        }
        else if ( id == 4 )
        {
            // ID 4 builds a view with an empty name and view type 2 from the current attributes
            // and registers it with the image controller at index 0.
            CView3d view = m_Orientations[0].getView(this);
            view.setViewName("");
            view.setViewType(2);

            LinkedList<ViewAttrib> attributes = getViewAttributes(view.getViewID(),true);

            LinkedList<ViewAttrib> crossAttribs   = view.getViewAttributes();
            if (crossAttribs != null)
                attributes.addAll(crossAttribs);
            

            view.setViewAttributes(attributes);
            
            m_ImageController.addVoxelCubeView(0,  view, 2);
        }
        else if ( id == 3 )
        {
            // ID 3 resets the implant plan. Anatomic mode is turned off through doClick so that
            // the button's own listeners run.
            m_Controller.getImplantPlanModel().resetData();
            
            if(m_AnatomicModeButton.isSelected())
            	m_AnatomicModeButton.doClick();

            int cubeId = event.getCubeId();
            // Only cube ID 0 resets the current image ID and closes all panels; other cube IDs
            // keep the panels open.
            if ( cubeId == 0 )
            {
                m_CurrentImageId = 0;
                closeAllPanels();
            }

            // The surgery container is reset only if feature 190 is licensed and the container
            // exists; its ceph container is null-checked separately.
            boolean isLicense = m_Img3DModule.m_App.isFeatureLicensed(190);
            if ( isLicense && (m_Controller.getSurgeryContainer()!=null) )
            {
                m_Controller.getSurgeryContainer().resetData();
                
                if ( m_Controller.getSurgeryContainer().getCephContainer() != null )
                    m_Controller.getSurgeryContainer().getCephContainer().resetData();
            }
            
            // clearData runs for every cube ID, not just 0.
            m_Controller.clearData(getUIKey(),cubeId);
        }
        else if ( id == 2 )
        {
            setImageVisible();
            setDefaultEditState();
            
            if ( m_RendererPanel != null )
            {
                updateRendButtonStates();
            }
            // Local setting 506 defaults to 0, and rotation around the cross is enabled only when
            // the value is exactly 1.
            int rotateAroundCross = m_ImageController.getLocalSettingsValue(506,0);
            
            m_Controller.rotateAroundCross(rotateAroundCross == 1);
            
        }
        else if ( id == 5 )
        {
            resetCursor();
            
        }
        else if (id == 6 )
        {
            // Window and level are divided by 16 using integer division, so remainders are
            // dropped. For example, a window of 4000 becomes 250, and 4015 also becomes 250.
            int window =  m_ImageController.getWindowValue()/16;
            int level  =  m_ImageController.getLevelValue()/16;
            int sharpen=  m_ImageController.getSharpen();

            setWindow(window);
            setLevel(level);
            setSharpen(sharpen);
            
            m_Controller.lookupTableChanged(getUIKey());
        }
        else if (id == 7 )
        {
            // The event source is cast to ImageController. Its thickness in voxels minus one is
            // the combo index, so a thickness of 3 selects index 2. Nothing happens when that
            // index is already selected or equals the last item.
            ImageController ic = (ImageController)event.getSource();
            int index          = ic.getThickness()-1;
            int comboIndex     = m_ComboResample.getSelectedIndex();
            if (index != comboIndex && index != m_ComboResample.getItemCount()-1)
            {
                // The listener is detached so that setSelectedIndex does not run
                // m_ResamplingAction. The controller is then told the thickness directly, as
                // index+1 voxels.
                m_ComboResample.removeActionListener(m_ResamplingAction);
        
                m_ComboResample.setSelectedIndex(index);
                m_ComboResample.addActionListener(m_ResamplingAction);
        
                m_Controller.setThicknessInVoxels(getUIKey(),index+1);

            }
        }
    }

    /**
     * Handles action mode change events for this image module.
     * 
     * @param event the action mode change event
     */
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event)
    {
        // The base class handles the event first; this class adds its own cases afterwards.
        super.actionModeChangePerformed(event);
        
        int id      = event.getID();
        // The on state is read once and reused by the ID 69, 78 and 77 branches.
        boolean on  = event.on();
        
        if ( id == 32)
        {
            // ID 32 forces cube edit mode on and mirrors it in the edit button.
            m_PrevCubeEditMode = true;
            m_EditCubeButton.setSelected(m_PrevCubeEditMode);
        }
        else if (id == 69)
        {
            // Turning ID 69 on opens the region grow dialog; turning it off only clears the
            // current 2D model.
            if ( on )
            {
                openRegionGrowDialog();
            }
            else
                m_CurrentModel2D = null;
            
        }
        else if (id == 78)
        {
            // When ID 78 turns off, the free region grow dialog is disposed and its toggle is
            // cleared; turning it on does nothing here.
            if ( !on )
            {
            	m_FreeRegionGrowDlg.dispose();
                m_FreeRegionGrowButton.setSelected(false);
            }
        }
        else if (id == 37 )
        {            
            // IDs 37 and 46 are handled the same way: the matching direction is maximized, and any
            // other key is ignored.
            String moduleKey = event.getModuleKey();
            if ( moduleKey.equals("X") )
                maximizeX();
            else if ( moduleKey.equals("Y") )
                maximizeY();
            else  if ( moduleKey.equals("Z") )
                maximizeZ();
        }
        else if (id == 46 )
        {            
            String moduleKey = event.getModuleKey();
            if ( moduleKey.equals("X") )
                maximizeX();
            else if ( moduleKey.equals("Y") )
                maximizeY();
            else  if ( moduleKey.equals("Z") )
                maximizeZ();
        }
        else if (id == 77 )
        {            
            // ID 77 passes the on state to the first orientation's rotation-around-cross setting.
            m_Orientations[0].setRotationAroundCross(on);
        }
    }

    /**
     * handle the Slice Change action for this image module
     *
     * @param event the slice change event
     */

    @Override
    public void sliceChangePerformed(SliceChangeEvent event)
    {
        int id = event.getID();
        // Only ID 12 is handled. Events are skipped when their key is not an explorer key, when
        // their change state is set, or when they come from a panoramic slice model.
        if (id == 12 )
        {
            String moduleKey = event.getKey();
            if (!Constant3D.keyOfExplorer(moduleKey)) 
            	return;
            
            if ( event.getChangeState() || event.getSource() instanceof SliceModelPanoramic )
                return;

            SliceModel sc = (SliceModel)event.getSource();

            int current = m_ComboResample.getSelectedIndex();
            // Each direction's thickness divided by pixel size, minus one, gives a combo index,
            // rounded by the two-digit format. For example, a thickness of 0.6 at pixel size 0.2
            // gives 3 - 1 = 2.0.
            double axial    = Double.valueOf(m_TwoDigitFormat.format(sc.getThickness("Z")/sc.getPixelSize()-1));
            double sagittal = Double.valueOf(m_TwoDigitFormat.format(sc.getThickness("X")/sc.getPixelSize()-1));
            double coronal  = Double.valueOf(m_TwoDigitFormat.format(sc.getThickness("Y")/sc.getPixelSize()-1));

            // A single index is chosen only when all three directions agree. The int current is
            // compared with the double axial.
            if ( axial == sagittal && axial == coronal )
            {
                if ( current != axial )
                {
                    m_ComboResample.removeActionListener(m_ResamplingAction);
                    
                    // Indexes beyond the list are clamped to the last item. For example, with 5
                    // items and axial 7.0, index 4 is selected.
                    if ( m_ComboResample.getItemCount()-1 < axial )
                        m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount()-1);
                    else
                        m_ComboResample.setSelectedIndex((int)axial);
                    
                    m_ComboResample.addActionListener(m_ResamplingAction);
                }
            }
            else
            {
              // When the three directions differ, the last combo entry is selected, again with the
              // listener detached so that no resampling is triggered.
              m_ComboResample.removeActionListener(m_ResamplingAction);
              
              m_ComboResample.setSelectedIndex(m_ComboResample.getItemCount()-1);
              m_ComboResample.addActionListener(m_ResamplingAction);
            }
        }
    }
}
