/*
 * Drives a four-step jaw segmentation wizard inside the 3D view. The cropping, ceph point,
 * mandible and maxilla panels share one controller and are shown one at a time. initSegmentation
 * saves the renderer's background, threshold and zoom, darkens and re-thresholds the view, and
 * registers this panel for model events. The previous and next actions switch panels and then call
 * setCorrectMode, which clears renderer state and re-initialises whichever panel is visible. Model
 * events enable Finish once jaw segments exist, and every exit (Cancel, Finish, or declining
 * replacement) goes through returnDefaultSettings, which removes listeners and restores the saved
 * view.
 */
package torrotor.segmentation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.VoxelCubeUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;

/**
 *Description: VoxelCube 3D jaw segmentation wizard (dialog panel containing all
 * the needed panels and buttons used for 3D jaw segmentation).
 */public class JawSegmentationWizard extends JPanel implements ModelChangeListener
 {
	 //resources
	private VoxelCubeUI ui_;
	private RendererPanelRT rendererPanel_;
	private JawSegmentationController segmentationController_;
	private ActionController actionController_;
	private JButton previousButton_;
	private JButton nextButton_;
	private JToggleButton finishButton_;
	private JButton cancelButton_;
	/**
	 * The four step panels; each navigation branch leaves exactly one of them visible, and
	 * setCorrectMode decides what to initialise purely from that visibility.
	 */
	private JawSegmentationCroppingPanel volumeCropPanel_;
	private JawSegmentationCephPointPanel cephPointPanel_;
	private JawSegmentationMandiblePanel mandiblePanel_;
	private JawSegmentationMaxillaPanel maxillaPanel_;
	//values for rendering panel (which are changed in this wizard)
	private Color oldRenderingBgColor_ = null;
	/**
	 * Both stay -1 until saveCurrentRenderingValues runs at session start; resetRenderingValues
	 * writes the threshold back to the slider, and returnDefaultSettings hands the saved zoom to
	 * maximizeRenderingPanel.
	 */
	private int oldRenderingThreshold_ = -1;
	private double oldRendScale_ = -1;
	private JCheckBox downSamplingCheckBox_;
	
	/**
	 * Set per session by initSegmentation. When true, finishing asks before replacing surgery cuts
	 * already made on the current image; when false, it asks only if jaws are already segmented.
	 */
	private boolean saveOnlyVoxels_ = false;
   
	/**Constructor.
	 * @param ui
	 * @param segmentationController
	 */
	public JawSegmentationWizard(VoxelCubeUI ui, JawSegmentationController segmentationController)
	{
		ui_ = ui;
		rendererPanel_ = ui.getRenderingPanel();
		this.segmentationController_ = segmentationController;
		actionController_ = ui_.getController();
		// createPanel reads maxWidth_, which already holds 261 here because field initialisers run
		// before the constructor body, even though the field is declared below.
		createPanel(ui, rendererPanel_);
	}
	
	private int maxWidth_ = 261;
    /**
     * Starts the segmentation wizard: registers listeners, prepares the rendering panel
     * and shows the first (cropping) panel.
     */
    public void initSegmentation(boolean saveOnlyVoxels)
    {
    	saveOnlyVoxels_ = saveOnlyVoxels;
    	//register for landmark and model changes
    	actionController_.updateAnatomicLandmarkCollection();
    	actionController_.addAnatomicLandmarkCollectionChangeListener(this);
    	actionController_.addSegmentationModelChangeListener(this);
    	actionController_.addModelChangeListener(this);
    	//remember old values
    	saveCurrentRenderingValues();
        //dark background for rendering
    	rendererPanel_.getRayTracingPanel().m_BGColor = QuickColorChooser.DARK_MODE;
    	//start with maximum threshold
        ui_.getRenderingThresholdSlider().setValue(4095);
        //init down-sampling checkbox
        downSamplingCheckBox_.setSelected(segmentationController_.getDownSampling());
        segmentationController_.clearData();
    	//init panels
        volumeCropPanel_.initPanel();
    	ui_.maximizeRenderingPanel(false, .5);
    	//set initial appearance of buttons
        previousButton_.setVisible(false);
        nextButton_.setVisible(true);
        finishButton_.setEnabled(false);
        //start with the cropping panel
        volumeCropPanel_.setVisible(true);
        mandiblePanel_.setVisible(false);
        maxillaPanel_.setVisible(false);
    	//set the correct state of GUI which depends on visibility of panels
        setCorrectMode();
        //now set dialog visible
        setVisible(true);
    }
    
    
    /**
     * Stores the current rendering panel's values.
     */
    private void saveCurrentRenderingValues()
    {
    	// Must run before initSegmentation changes the background and threshold; called later, it
    	// would store the wizard's own dark background and 4095 threshold as the values to
    	// restore.
    	oldRenderingBgColor_ = rendererPanel_.getRayTracingPanel().m_BGColor;
    	oldRenderingThreshold_ = ui_.getRenderingThresholdSlider().getValue();
    	oldRendScale_ = rendererPanel_.getRayTracingPanel().getZoom();
    }
    /**
     * Resets the current rendering panel to the one when the process of segmentation
     * started.
     */
    private void resetRenderingValues()
    {
    	// Only threshold and background are restored here; the zoom kept in oldRendScale_ goes
    	// back through maximizeRenderingPanel in returnDefaultSettings.
    	ui_.getRenderingThresholdSlider().setValue(oldRenderingThreshold_);
    	rendererPanel_.getRayTracingPanel().m_BGColor = oldRenderingBgColor_;
    }
    private void createPanel(AbstractUI ui, RendererPanelRT rendererPanel)
    {
    	// Without a rendering panel no sub-panels or buttons are created, while initSegmentation,
    	// setCorrectMode and the listeners all dereference them, so the UI must supply a rendering
    	// panel.
    	if (rendererPanel_ == null)
    		return;
        //set main panel
        this.setOpaque(false);
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setAlignmentX(.5f);
        this.setAlignmentY(0f);
        //init sub-panels
        volumeCropPanel_ = new JawSegmentationCroppingPanel(ui_, segmentationController_);
        cephPointPanel_ = new JawSegmentationCephPointPanel(ui_, segmentationController_);
        mandiblePanel_ = new JawSegmentationMandiblePanel(ui_, segmentationController_);
        maxillaPanel_ = new JawSegmentationMaxillaPanel(ui_, segmentationController_);
        //create rest of panel
        JPanel buttonPanel = createButtonPanel();
        JPanel arrowButtonPanel = createArrowButtonPanel();
        JPanel surfaceQualityPanel = createSurfaceQualityControlPanel();
        
        // Order of addition fixes the vertical layout: step panels on top (one visible at a time),
        // then the down-sampling checkbox, the previous/next row and the Cancel/Finish row,
        // separated by fixed struts.
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setOpaque(false);
        panel.add(volumeCropPanel_);
        panel.add(cephPointPanel_);
        panel.add(mandiblePanel_);
        panel.add(maxillaPanel_);
        panel.add(Box.createVerticalStrut(4));
        panel.add(surfaceQualityPanel);
        panel.add(Box.createVerticalStrut(4));
        panel.add(arrowButtonPanel);
        panel.add(Box.createVerticalStrut(4));
        panel.add(buttonPanel);
        panel.add(Box.createVerticalStrut(6));
        add(panel);
        // Hidden until initSegmentation shows it.
        setVisible(false);
    }
    private JPanel createSurfaceQualityControlPanel()
    {
    	downSamplingCheckBox_ = new JCheckBox("Down sample segment surface");
    	downSamplingCheckBox_.setSelected(segmentationController_.getDownSampling());
		downSamplingCheckBox_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) 
			{
				JCheckBox cb = (JCheckBox)ae.getSource();
				segmentationController_.setDownSampling(cb.isSelected());
				//Regenerate both jaws
				//but set their visibility status back to what it was before regenerating
				boolean isLowerVisible = segmentationController_.isLowerJawVisible();
				boolean isUpperVisible = segmentationController_.isUpperJawVisible();
				segmentationController_.regenerateMeshes(true, true, true);
				segmentationController_.setJawVisible(isUpperVisible, isLowerVisible);
			}});
		downSamplingCheckBox_.setForeground(LAFConstants.GREY0);
        downSamplingCheckBox_.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        downSamplingCheckBox_.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
        downSamplingCheckBox_.putClientProperty("CYREREX_DARK_BUTTON", true);
        downSamplingCheckBox_.setEnabled(true);
        // Giving the row the same size, preferred, minimum and maximum size of maxWidth_ by 23
        // keeps BoxLayout from stretching or shrinking it.
        Dimension d = new Dimension(maxWidth_, 23);
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        panel.setOpaque(false);
        panel.setAlignmentX(.5f);
        panel.add(downSamplingCheckBox_);
        panel.setSize(d);
        panel.setPreferredSize(d);
        panel.setMaximumSize(d);
        panel.setMinimumSize(d);
        return panel;
    }
    private JPanel createArrowButtonPanel()
    {
		// Previous steps back based on which panel is visible. The cropping step has no branch,
		// matching its hidden Previous button. Going back to the ceph step hides Next until a
		// segmentation model event shows it again because jaw segments exist.
		Action action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (cephPointPanel_.isVisible())
				{
					previousButton_.setVisible(false);
					nextButton_.setVisible(true);
					volumeCropPanel_.setVisible(true);
					cephPointPanel_.setVisible(false);
					mandiblePanel_.setVisible(false);
					maxillaPanel_.setVisible(false);
				}
				else if (mandiblePanel_.isVisible())
				{
					previousButton_.setVisible(true);
					nextButton_.setVisible(false);
					volumeCropPanel_.setVisible(false);
					cephPointPanel_.setVisible(true);
					mandiblePanel_.setVisible(false);
					maxillaPanel_.setVisible(false);
				}
				else if (maxillaPanel_.isVisible())
				{
					previousButton_.setVisible(true);
					nextButton_.setVisible(true);
					volumeCropPanel_.setVisible(false);
					cephPointPanel_.setVisible(false);
					mandiblePanel_.setVisible(true);
					maxillaPanel_.setVisible(false);
				}
				//set the correct state of GUI which depends on visibility of panels
				setCorrectMode();
			}
		};
		previousButton_ = (JButton)ButtonFactory.createButton(action, 
	    		 ResImg3D.loadIcon("i_previous_OnDark.png"),
	    		 ResImg3D.loadIcon("i_previous_S.png"),
	    		 null, ResImg3D.L_PREVIOUS, false, "ResImg3D.L_PREVIOUS");
		
		// Next: cropping goes to ceph points, showing Next only if jaw segments already exist;
		// ceph points go to the mandible step; the mandible step goes to maxilla, where Next is
		// hidden because no step follows.
		action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (volumeCropPanel_.isVisible())
				{
					previousButton_.setVisible(true);
					if (segmentationController_.jawSegmentsExists())
						nextButton_.setVisible(true);
					else
						nextButton_.setVisible(false);
					volumeCropPanel_.setVisible(false);
					cephPointPanel_.setVisible(true);
					mandiblePanel_.setVisible(false);
					maxillaPanel_.setVisible(false);
				}
				else if (cephPointPanel_.isVisible())
				{
					previousButton_.setVisible(true);
					nextButton_.setVisible(true);
					volumeCropPanel_.setVisible(false);
					cephPointPanel_.setVisible(false);
					mandiblePanel_.setVisible(true);
					maxillaPanel_.setVisible(false);
				}
				else if (mandiblePanel_.isVisible())
				{
					previousButton_.setVisible(true);
					nextButton_.setVisible(false);
					volumeCropPanel_.setVisible(false);
					cephPointPanel_.setVisible(false);
					mandiblePanel_.setVisible(false);
					maxillaPanel_.setVisible(true);
				}
				//set the correct state of GUI which depends on visibility of panels
				setCorrectMode();
			}
		};
		nextButton_ = (JButton)ButtonFactory.createButton(action, 
	    		 ResImg3D.loadIcon("i_next_OnDark.png"),
	    		 ResImg3D.loadIcon("i_next_S.png"),
	    		 null, ResImg3D.L_NEXT, false, "ResImg3D.L_NEXT");
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buttonPanel.setAlignmentX(.5f);
		buttonPanel.setAlignmentY(0f);
		buttonPanel.setOpaque(false);
		buttonPanel.add(previousButton_);
		buttonPanel.add(Box.createHorizontalStrut(20));
		buttonPanel.add(nextButton_);
    	return buttonPanel;
    }
    
    private JPanel createButtonPanel()
    {
    	// Cancel leads to returnDefaultSettings(true), which on top of restoring the view calls
    	// setJawSegmentationMode and cancelSegmentation on the action controller.
    	cancelButton_ = new JButton(ResImg.L_CANCEL);
        cancelButton_.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
        cancelButton_.putClientProperty("CYREREX_DARK_BUTTON", true);
        cancelButton_.addActionListener(new ActionListener()
        {
			public void actionPerformed(ActionEvent e)
			{
				onCancel();
			}
        });
        
        finishButton_ = new JToggleButton(ResImg.L_FINISH);
        finishButton_.setOpaque(false);
        PanelFactory.createRoundShadedBorder(finishButton_,  false);
        finishButton_.putClientProperty("CYREREX_DARK_BUTTON", true);
        finishButton_.addActionListener(new ActionListener()
        {
			public void actionPerformed(ActionEvent e)
			{
				finishJawSegmentation();
				// Finish is a toggle button, so it is deselected after each click; otherwise it
				// would still look pressed the next time the wizard opens.
				finishButton_.setSelected(false);
			}
        });
        // Stays disabled until modelChangePerformed finds jaw segments in the controller.
        finishButton_.setEnabled(false);
        
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buttonPanel.setOpaque(false);
        buttonPanel.setAlignmentX(.5f);
        buttonPanel.setAlignmentY(0f);
        buttonPanel.add(cancelButton_);
        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(finishButton_);
        return buttonPanel;
    }
    
    public void returnDefaultSettings(boolean canceled)
    {
    	//before completely turning off sub-modes, make sure that selection of ceph points
    	//is turned off
    	actionController_.setShowCephPoints(false, false);
    	rendererPanel_.updateCephalometricPointsVisibility(false);
		//remove all possible customize (segmentation) listeners
    	actionController_.removeAnatomicLandmarkCollectionChangeListener(this);
    	actionController_.removeSegmentationModelChangeListener(this);
    	// Cleared after the listeners are removed, so a later landmark event can no longer rebuild
    	// these shapes.
    	cephPointPanel_.clearJawSegmentationLimitingShapes();
        //reset rendering values
        resetRenderingValues();
                    
        volumeCropPanel_.setVisible(false);
        cephPointPanel_.setVisible(false);
        mandiblePanel_.setVisible(false);
        maxillaPanel_.setVisible(false);
        
        // Passes the zoom saved by saveCurrentRenderingValues, in place of the 0.5 given in
        // initSegmentation.
        ui_.maximizeRenderingPanel(false, oldRendScale_);
        //unselect segmentation button on main toolbar
        ui_.m_JawSegmentationWizardButton.setSelected(false);
        
		setVisible(false);
		
        //show jaws, surface overlays, nerves and profaces again
		segmentationController_.setJawVisible(true, true);
		actionController_.getImplantPlanModel().setSurfaceOverlayVisibility(true, true);
		actionController_.showNerves(true);
		actionController_.showProfaces(true);
		// Only the cancel path reaches this branch; Finish calls with false after the action
		// controller has already finished the segmentation.
		if (canceled)
		{
			actionController_.setJawSegmentationMode("E", false);
    		actionController_.cancelSegmentation();
		}
    }
    
    protected void onOK()
    {
        returnDefaultSettings(false);
    }

    public void onCancel()
    {
        returnDefaultSettings(true);
    }
    
    private void finishJawSegmentation()
    {
    	// With saveOnlyVoxels_, the user is asked only when the current image already has surgery
    	// cuts; otherwise only when jaws are already segmented. In neither case is there a dialog,
    	// and segmentation proceeds. Declining closes the wizard through the cancel path rather
    	// than returning to it.
    	boolean proceedToReSegmentation = true;
    	boolean replaceExistingSurgeryData = false;
    	if (saveOnlyVoxels_)
    	{
    		//search if among the current surgery segments (if any) is one which was based
			//on the current image. If so, make sure if user wants to continue with creation
			//of new segments because this will REPLACE the old ones
    		CImage cimage = ui_.getCurrentImage();
    		boolean allreadyCut = actionController_.getSurgeryContainer().imageIsCutAllready(cimage);
    		
			Object[] options = {ResImg3D.MSG_CONTINUE_SEGMENTATION,
	                ResImg3D.MSG_CANCEL_SEGMENTATION};
			int value = -1;
			if (allreadyCut)
			{
				String confirmMsg =  ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_CONFIRM;
		    	confirmMsg += "<br /><br />";
		    	confirmMsg += ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_1 + " <br />";
		    	confirmMsg += ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_2 + "<br />";
		    	confirmMsg += ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_3 + "<br />";
		    	confirmMsg += ResImg3D.MSG_PREVIOUS_SURGERY_SEGMENTATION_WARN_4;
				String confirmMsgHtml = "<html>" + confirmMsg + "</html>";
				value = JOptionPane.showOptionDialog(ui_.m_Img3DModule, confirmMsgHtml, "Dispose of Previous Surgery plan?"
			    		, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, null);
			
				//index 1 is the "cancel segmentation" option
				if (value != JOptionPane.NO_OPTION)
				{
					//old surgery cuts of this image are set inactive
					proceedToReSegmentation = actionController_.getSurgeryContainer().inactivatePreviousCuts(cimage, segmentationController_.getCurrentThreshold());
					replaceExistingSurgeryData = true;
				}
				else
				{
					proceedToReSegmentation = false;
				}
			}
    	}
    	//for option when surgery data is not yet replaced with new ones
    	//but only jaw segmentations
    	else if (segmentationController_.hasSegmentedJaws())
    	{
    		int answer = JOptionPane.showConfirmDialog(null, ResImg3D.MSG_REPLACE_EXISTING_SEGMENTATIONS, 
        			ResImg3D.MSG_WARNING, JOptionPane.YES_NO_OPTION, 
        			JOptionPane.QUESTION_MESSAGE);
        	if (answer != JOptionPane.YES_OPTION)
        		proceedToReSegmentation = false;
    	}
    	
    	if (proceedToReSegmentation)
        {
    		//now for real segmentation of jaw or re-segmentation if already one or both exist
        	actionController_.finishJawSegmentation(saveOnlyVoxels_);
        	// Fired after the controller finishes, while this panel is still registered;
        	// returnDefaultSettings then removes the listeners and restores the view.
        	actionController_.fireModelsChangedEvent();
            //back to the default settings
            returnDefaultSettings(false);
        }
        else
        {
        	RxLogWriter.LOG.info("User cancelled re-segmentation...");
        	returnDefaultSettings(true);
        }
    }
	/**
	 * Receives events from the registrations made in initSegmentation and reacts to only two IDs,
	 * ignoring all others; an event carries one ID, so at most one branch runs.
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent event)
	{
		//landmark collection changed
		if (event.getID() == 40)
		{
				cephPointPanel_.createAndUpdateJawSegmentationLimitingShapes();
				//regardless of modification, try to select first undefined ceph point
				//in collection
				int currentConfiguration = actionController_.getCurrentLandmarkConfiguration();
				cephPointPanel_.trySelectNextUndefinedLandmark(currentConfiguration, actionController_.getAutoSelectEnabled());
		}
		//segmentation model changed
		if (event.getID() == 23)
		{
			// Finish tracks segment existence on every segmentation change, so it is disabled
			// again if segments disappear. Next is re-shown on the ceph step to undo the hiding
			// done when that step was entered without segments.
			if (segmentationController_.jawSegmentsExists())
			{
				finishButton_.setEnabled(true);
				if (cephPointPanel_.isVisible())
					nextButton_.setVisible(true);
				if (segmentationController_.getSegmentationMode() == JawSegmentationController.SEGMENTATION_MODE_SEED_POINT_MANDIBLE)
					cephPointPanel_.setCephPointMode();
			}
			else
				finishButton_.setEnabled(false);
		}
	}
	
	/**
	 * Resets to a neutral state first (ceph points hidden, limiting shapes and region of interest
	 * cleared, rendering panel un-maximised), then re-initialises only the visible step, so each
	 * step starts from the same base whichever direction the user came from.
	 */
	private void setCorrectMode()
	{
		actionController_.setShowCephPoints(false, false);
		cephPointPanel_.clearJawSegmentationLimitingShapes();
		rendererPanel_.getRayTracingPanel().clearROI();
		rendererPanel_.updateCephalometricPointsVisibility(false);
		if (rendererPanel_.getIsMaximized())
			ui_.maximizeRenderingPanel(false, -1);
		
		if (volumeCropPanel_.isVisible())
		{
			volumeCropPanel_.initPanel();
		}
		//ceph point panel shows the ceph points to the user
		if (cephPointPanel_.isVisible())
		{
			// Only the ceph step shows cephalometric points; every other step keeps them hidden by
			// the reset above.
			rendererPanel_.updateParentOf3DObjects(null, -1);
			rendererPanel_.updateCephalometricPointsVisibility(true);
			cephPointPanel_.initPanel();
		}
		
    	if (mandiblePanel_.isVisible() || maxillaPanel_.isVisible())
    	{
    			// Mandible is checked first, but the navigation actions never show both, so only
    			// one of them is initialised.
    			if (mandiblePanel_.isVisible())
        			mandiblePanel_.initPanel();
        		else
        			maxillaPanel_.initPanel();
    	}
	}
}
