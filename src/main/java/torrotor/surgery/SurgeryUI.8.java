/*
 * Builds and drives the control panel of the 3D surgery view. It has a render-threshold slider and
 * a volume-transparency slider, checkboxes for segment-surface drawing and down-sampling, keyboard
 * handling for point picking and landmark stepping, switching in and out of the cephalometric
 * landmark-adding mode, and export of a rendered snapshot to the 2D viewer on a worker thread.
 * currentView_ is shared state that decides what the threshold slider does: in surface view it
 * rebuilds segment surfaces, and in voxel view it pushes the threshold to the controller and
 * renderer. The threshold listener is kept in a field so that programmatic slider updates can
 * detach it and avoid that work. Surface flags live in surgeryContainer_; the checkboxes read them
 * and either write them back or forward changes to the controller.
 */
package torrotor.surgery;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.renderer.MouseListenerRendering;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.WindowGlue;

import ralradex.tools.RxLogWriter;
import sellemex.types.CBoneSegment;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;

public class SurgeryUI extends AbstractUI
    implements ModuleChangeListener, SliceChangeListener, ActionModeChangeListener, ModelChangeListener {

  private SurgeryCenterPanel m_SurgeryCenterPanel;
  private SurgerySurfacePanel m_SurfacePanel = null;

  /**
   * Chooses which branch the threshold listener takes and whether showSubmodule shows the glued
   * window. Starting at voxel segments keeps that window hidden until the view changes.
   */
  private int currentView_ = RendererPanelRT.SHOW_VOXEL_SEGMENTS;

  private JPanel m_SurgeryToolsPanel;
  private SurgeryMoveModePanel m_SpinnerPanel;
  private AutoCutPanel m_AutoCutPanel;

  private JToggleButton m_AutocutButton;
  private JToggleButton m_ButtonResetMeasurements;
  private JToggleButton m_ShowSagittalButton;
  private JToggleButton m_ShowCoronalButton;
  private JToggleButton m_ShowAxialButton;

  private CBoneSegment m_RootSegment;

  private SurgeryContainer surgeryContainer_;
  private SurgeryObjectBrowsers surgeryObjectBrowsers_;
  /**
   * Set through enableSplintButton and cleared whenever untoggleOperationStepElements runs.
   */
  private boolean splintDialogEnabled_ = false;
  private SegmentTreePanel segmentTreePanel_ = null;
  private WindowGlue m_windowGlue;
  
  private JPanel m_Threshold_panel;
  
    
  private JCheckBox downSamplingCheckBox_;
  private JCheckBox showSegmentSurfaceCheckBox_;
  private JCheckBox showSegmentVoxelsCheckBox_;
  
  

  /**
   * Relies on the inherited threshold and transparency sliders and labels already existing; it
   * styles them, attaches their listeners and stacks the slider row above the render-button row.
   */
  protected JPanel createRendCntlPanel()
  {
    m_Threshold_panel = PanelFactory.createSliderPanel("d_threshold_up.png", m_RendThresholdSlider, m_RendThresholdLabel);
    JPanel transparency_panel = PanelFactory.createSliderPanel("d_adjust_overlay.png", m_VolumeTransparencySlider, m_VolumeTransparencyLabel);


    m_RendThresholdSlider.setOpaque(false);

    // Pinning preferred and maximum size to the minimum size fixes the label width, so the layout
    // does not shift as the number of digits changes.
    m_RendThresholdLabel.setPreferredSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));
    m_RendThresholdLabel.setMaximumSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));

    m_RendThresholdSlider.setToolTipText(ResImg3D.TIP_SET_3D_REND_CUTOFF);
    UsageTrackingTools.registerSlider(m_RendThresholdSlider, "ResImg3D.TIP_SET_3D_REND_CUTOFF");

    m_RendThresholdLabel.setFont(PanelFactory.m_SmallFont);
    m_RendThresholdLabel.setForeground(LAFConstants.GREY0);

    // Stored in a field rather than added anonymously so that updateRendThresholdSlider can remove
    // it and add it back.
    m_RendThresholdSliderChangeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        int thress = m_RendThresholdSlider.getValue();

        m_RendThresholdLabel.setText(Integer.toString(thress));
        JSlider source = (JSlider) e.getSource();
        // The label updates on every change. In surface view the costly rebuild of both jaws waits
        // until the thumb is released (getValueIsAdjusting is false). In voxel view every
        // intermediate value goes to the controller and renderer live. Any other view value only
        // updates the label.
        if(currentView_ == RendererPanelRT.SHOW_SURFACE_SEGMENTS)
        {
          if (!source.getValueIsAdjusting())
          {
            updateSegmentSurfacePresentations(true, true);
          }
        }
        else if(currentView_ == RendererPanelRT.SHOW_VOXEL_SEGMENTS)
        {
          m_ImageController.setRendThreshold(0, thress);
          m_RendererPanel.setThreshold(thress, true);
        }
      }
    };
    m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);
    
    // Transparency slider ---

    m_VolumeTransparencySlider.setOpaque(false);

    m_VolumeTransparencyLabel.setPreferredSize(new Dimension(m_VolumeTransparencyLabel.getMinimumSize()));
    m_VolumeTransparencyLabel.setMaximumSize(new Dimension(m_VolumeTransparencyLabel.getMinimumSize()));

    m_VolumeTransparencySlider.setToolTipText(ResImg3D.TIP_SURGERY_ADJUST_VOLUME_TRANSPARENCY);
    UsageTrackingTools.registerSlider(m_VolumeTransparencySlider, "ResImg3D.TIP_SURGERY_ADJUST_VOLUME_TRANSPARENCY");

    m_VolumeTransparencyLabel.setFont(PanelFactory.m_SmallFont);
    m_VolumeTransparencyLabel.setForeground(LAFConstants.GREY0);
    
    // Starts the slider and its label at 0. The maximum is left as the slider already had it.
    m_VolumeTransparencySlider.setMinimum(0);
    m_VolumeTransparencySlider.setValue(0);
    m_VolumeTransparencyLabel.setText(Integer.toString(m_VolumeTransparencySlider.getValue()));

    m_VolumeTransparencySliderChangeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        int transparency = m_VolumeTransparencySlider.getValue();

        m_VolumeTransparencyLabel.setText(Integer.toString(transparency));
        
        // The slider value is scaled by 1/100 before it is applied, so 35 becomes 0.35f. Only
        // overlay models flagged as bone segments are updated; the other models keep their
        // transparency.
        HashMap<Integer, SurfaceOverlayModel> soms = m_Controller.getSurfaceOverlayModels();
        for (SurfaceOverlayModel som : soms.values())
        {
          if(som.isBoneSegment())
          {
            som.updateTransparency((float) (transparency / 100.0));
          }
        }
     
      }
    };
    m_VolumeTransparencySlider.addChangeListener(m_VolumeTransparencySliderChangeListener);
    
    // Places the two slider panels next to each other with a 6-pixel-wide rigid area between them.
    // An 8-pixel vertical strut then separates this row from the render buttons.
    JPanel panel = PanelFactory.createEmptyPanel(1);
    panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    panel.setOpaque(false);
    panel.setAlignmentX(Component.CENTER_ALIGNMENT);

    panel.add(m_Threshold_panel);
    panel.add(Box.createRigidArea(new Dimension(6, 0)));
    panel.add(transparency_panel);

    JPanel rendcontrols = PanelFactory.createEmptyPanel(1);
    rendcontrols.setAlignmentX(Component.CENTER_ALIGNMENT);
    rendcontrols.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    rendcontrols.setOpaque(false);

    rendcontrols.add(panel);

    JPanel rendButtonPanel = createRendButtonPanel();

    rendcontrols.add(Box.createVerticalStrut(8));
    rendcontrols.add(rendButtonPanel);

    rendButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

    return rendcontrols;
  }
  
  /**
   * Goes through setValue with the listener attached, so this takes the same path as a user drag.
   * Programmatic changes never report adjusting, so in surface view the rebuild runs at once.
   * Setting an unchanged value fires nothing.
   */
  public void setThresholdSliderValue(int thress)
  {
	  m_RendThresholdSlider.setValue(thress);
  }
  
  /**
   * Each checkbox starts from the flag stored in surgeryContainer_. Down-sampling writes the flag
   * back and rebuilds the surfaces of both jaws. The two drawing options are passed to the
   * controller with the "SU" tag instead of being written to the container here.
   */
  private JPanel createSurfaceQualityControlPanel()
  {
    downSamplingCheckBox_ = new JCheckBox("Down sample segment surface");
    downSamplingCheckBox_.setSelected(surgeryContainer_.getDownSampling());
    downSamplingCheckBox_.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        JCheckBox cb = (JCheckBox) ae.getSource();
        surgeryContainer_.setDownSampling(cb.isSelected());
        updateSegmentSurfacePresentations(true, true);
      }
    });

    showSegmentSurfaceCheckBox_ = new JCheckBox("Draw segment surface"); 
    showSegmentSurfaceCheckBox_.setSelected(
        surgeryContainer_.getDrawSegmentSurfacesOnSlices());
    showSegmentSurfaceCheckBox_.addActionListener(
        new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent ae)
          {
            JCheckBox cb = (JCheckBox) ae.getSource();
            m_Controller.setDrawSegmentSurfacesOnSlices(cb.isSelected(),
                "SU");
          }
        });
    
    showSegmentVoxelsCheckBox_ = new JCheckBox("Draw segment voxels"); 
    showSegmentVoxelsCheckBox_.setSelected(
        surgeryContainer_.getDrawSegmentVoxelsOnSlices());
    showSegmentVoxelsCheckBox_.addActionListener(
        new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent ae)
          {
            JCheckBox cb = (JCheckBox) ae.getSource();
            m_Controller.setDrawSegmentVoxelsOnSlices(cb.isSelected(),
                "SU");
          }
        });
    

    JPanel downSamplingPanel = createChechBoxPanel(downSamplingCheckBox_);
    JPanel showSurfacesPanel = createChechBoxPanel(showSegmentSurfaceCheckBox_);
    JPanel showVoxelsPanel = createChechBoxPanel(showSegmentVoxelsCheckBox_);
    // setSelected fires no ActionEvent, so syncing the boxes again after they are wrapped in
    // panels triggers no rebuild and no controller call.
    downSamplingCheckBox_.setSelected(surgeryContainer_.getDownSampling());
    showSegmentSurfaceCheckBox_.setSelected(
        surgeryContainer_.getDrawSegmentSurfacesOnSlices());
    showSegmentVoxelsCheckBox_.setSelected(
        surgeryContainer_.getDrawSegmentVoxelsOnSlices());

    JPanel panel = PanelFactory.createEmptyPanel(1);
    panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    panel.setOpaque(false);
    panel.setAlignmentX(Component.CENTER_ALIGNMENT);
    panel.add(downSamplingPanel);
    panel.add(showSurfacesPanel);
    panel.add(showVoxelsPanel);
    return panel;
  }
  
  /**
   * Runs synchronously under a wait cursor. Surface presentations are reset recursively from
   * m_RootSegment before the surface models are rebuilt, so the rebuild starts from fresh
   * presentations with the requested trim flags. m_RootSegment must be set before this is called.
   */
  public void updateSegmentSurfacePresentations(boolean applyTrimToMaxilla,
      boolean applyTrimToMandible)
  {
    // applies/removes down sampling and updates surfaces
    m_ControlPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    m_RootSegment.resetSurfacePresentationRecursively();
    resetSegmentSurfaceModels(applyTrimToMaxilla, applyTrimToMandible);
    m_ControlPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * The box is styled for the dark look and feel. It sits behind a 16-pixel indent, and the
   * panel's size, preferred, maximum and minimum size are all set to m_ControlPanelWidth by 23, so
   * the layout can neither stretch nor shrink the row.
   */
  protected JPanel createChechBoxPanel(JCheckBox cb)
  {
    cb.setForeground(LAFConstants.GREY0);
    cb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    cb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
    cb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
    cb.setEnabled(true);

    Dimension d = new Dimension(m_ControlPanelWidth, 23);

    JPanel panel = PanelFactory.createEmptyPanel(0);
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    panel.add(Box.createHorizontalStrut(16));
    panel.add(cb);
    panel.setSize(d);
    panel.setPreferredSize(d);
    panel.setMaximumSize(d);
    panel.setMinimumSize(d);

    return panel;
  }
  
  
   
  // handle brightness slider ---
  public void enableRendBrightnessSlider(boolean enabled)
  {
    m_RendBrightnessSlider.setEnabled(enabled);
    m_RendBrightnessLabel.setEnabled(enabled);
  }

  public int getRendThreshold()
  {
    return m_RendThresholdSlider.getValue();
  }
  
  /**
   * Uses the same 1/100 scaling as the transparency listener, so a slider value of 50 gives 0.5f.
   */
  public float getVolumeTransparency()
  {
    int transparency = m_VolumeTransparencySlider.getValue();
    
    return (float) (transparency / 100.0);
  }

  
  /**
   * The container loads the step state first, then the ceph analysis rows and the move spinners
   * refresh so they show the loaded values. Any exception is logged and swallowed, and the cursor
   * is restored in the finally block even on failure.
   */
  public void loadOperationStepStateToCurrentData(CImage cim)
  {
    try
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      surgeryContainer_.loadOperationStepStateToCurrentData(cim);

      cephContainer_.updateAnalysisRowPanels();
      m_SpinnerPanel.updateValues();
    }
    catch (Exception e)
    {
    	RxLogWriter.LOG.catching(e);
    }
    finally
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  public void enableSplintButton(boolean value)
  {
    splintDialogEnabled_ = value;
  }
  
  /**
   * Clears the operation-step toggles in the browsers and also switches the splint flag off.
   */
  public void untoggleOperationStepElements()
  {
    surgeryObjectBrowsers_.untoggleOperationStepElements();
    enableSplintButton(false);
  }
  
  public void updateOperationStepObjectBrowser()
  {
    surgeryObjectBrowsers_.updateOperationStepObjectBrowser(isMandibleRotationAxisEnabled());
  }
  
  @Override
  public void keyPressed(int keyCode, boolean shiftDown, boolean isAltDown)
  {
    if(isAltDown && 
        (m_RendererPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.CUTTING_PLANE_SELECTION_MODE ||
        m_RendererPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.MEASURE))
    {
      m_RendererPanel.changePickedPointPair(isAltDown);
    }
    
    if(keyCode == KeyEvent.VK_ENTER && !m_Controller.getAutoSelectEnabled() && m_AddCephPointButton.isSelected())
    {
      int currentConfiguration = m_Controller.getCurrentLandmarkConfiguration();
      cephObjectBrowsers_.trySelectNextUndefinedLandmark(currentConfiguration, true);
      cephObjectBrowsers_.updateCephPointObjectBrowser();
    }
  }

  @Override
  public void keyReleased(int keyCode)
  {
    if(keyCode == KeyEvent.VK_ALT &&
        (m_RendererPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.CUTTING_PLANE_SELECTION_MODE ||
        m_RendererPanel.getGUIMode() == MouseListenerRendering.RenderingGUIMode.MEASURE))
    {
      m_RendererPanel.changePickedPointPair(false);
    }
  }
  
    
  /**
   * segmentTreePanel_ starts as null, so this must not be called before the tree panel has been
   * assigned.
   */
  public TreeTransferHandler getTreeTransferHandler()
  {
    return segmentTreePanel_.getTreeTransferHandler();
  }

  public JPanel getSurgeryToolsPanel()
  {
    return m_SurgeryToolsPanel;
  }
  
  @Override
  protected int getRenderingToolbarSubID()
  {
    return RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_RENDERER;
  }
  
  @Override
  public void hideSubmodule()
  {
    m_windowGlue.getJFrame().setVisible(false);
  }
  
  /**
   * hideSubmodule always hides the glued frame, but it is shown again only outside voxel view. In
   * voxel view it stays hidden.
   */
  @Override
  public void showSubmodule()
  {
    boolean setSurfacePanelVisible = currentView_ != RendererPanelRT.SHOW_VOXEL_SEGMENTS;
    if(setSurfacePanelVisible)
    {
      m_windowGlue.getJFrame().setVisible(true);
    }
  }
  
  @Override
  protected List<AbstractButton> getAdditionalRendButtons()
  {
    return Collections.emptyList();
  }
  
  
  /**
   * Selects the button first and then applies the overlay, so the button and the overlay state
   * agree when this is called from code. setSelected fires no ActionEvent, so the overlay is
   * applied only once.
   */
  public void onToggleOverlayButton(boolean value)
  {
    m_ButtonShowOLns.setSelected(value);
    onToggleOverlay(value);
  }
  @Override
  public void setAddCephPointMode(AbstractButton b)
  {
    if(!b.isSelected())
    {
      setViewAccordingToLandmark(null);
    }
    
    resetSurgeryMode(b, b.isSelected());
    m_Controller.setCephPointMeasureMode(getUIKey(), b.isSelected());
    m_Controller.setUserDefinedLandmarkAddingEnabled(this.cephContainer_.getSelectedAnalysis() == "Orthognathic Surgery");
    m_Controller.setAutoSelectEnabled(!b.isSelected());
        
        
    if(b.isSelected())
    {
      // Entering the mode disables the measurement buttons, shows the ceph points and starts from
      // a clean landmark selection. It also returns the segments to the stored initial position
      // and clears the operation-step toggles before the measurement panel appears.
      m_ButtonMeasureLength.setEnabled( false);
      m_ButtonMeasureAngle.setEnabled( false );
      m_ButtonResetMeasurements.setEnabled( false );
     
      setVisibilityOfCephPoints(true);
      // The configuration is set to -1 and then read back through the getter, so deselecting and
      // picking the next landmark use whatever the controller stores for that value.
      m_Controller.setCurrentLandmarkConfiguration(-1);
      m_Controller.deselectAllLandmarks(m_Controller.getCurrentLandmarkConfiguration());
      cephObjectBrowsers_.trySelectNextUndefinedLandmark(
          m_Controller.getCurrentLandmarkConfiguration(), true);
      cephObjectBrowsers_.updateCephPointObjectBrowser();

      updateCephPanelSize();
      
      setSegmentsToInitialPosition();
      untoggleOperationStepElements();
     
      m_CephMeasPanel.setVisible(true);
    }
    else
    {
    	// Leaving the mode sets the rendering view, turns off the XYZ plane button and the surgery
    	// slice planes, and restores the slice layout. Each showSlicePanel key is followed by the
    	// matching toggle button: SX with sagittal, SY with coronal, SZ with axial. That way the
    	// buttons show that SX and SZ are visible and SY is hidden.
    	updateRenderingPanelAccordingToLandmark(-90.0, 0.0);
    	
    	m_ButtonXYZPlane.setSelected(false);
      m_RendererPanel.onShowSurgerySlicePlanes(false, false, false);
      
      m_SurgeryCenterPanel.showSlicePanel("SX", true);
      m_ShowSagittalButton.setSelected(true);
      m_SurgeryCenterPanel.showSlicePanel("SY", false);
      m_ShowCoronalButton.setSelected(false);
      m_SurgeryCenterPanel.showSlicePanel("SZ", true);
      m_ShowAxialButton.setSelected(true);
    }
    
  }

  @Override
  public void moveAnatomicLandmarksToCorrectSegment()
  {
    surgeryContainer_.moveAnatomicLandmarksToCorrectSegment();
  }
  
  @Override
  public void setVisibilityOfCephPoints(boolean value)
  {
    m_Controller.setShowCephPoints(value, true);
    m_ShowCephPointsButton.setSelected(value);
  }
  

  @Override
  public boolean canChangeModule()
  {
    // The superclass veto is checked first. With auto-cut selected, the module change is refused
    // only while a cut is running.
    if(!super.canChangeModule())
    {
      return false;
    }
    if(m_AutocutButton.isSelected())
    {
      // If cutting is in progress, user shouldn't change the module
      return !m_AutoCutPanel.isCuttingInProgress();
    }
    else
    {
      return true;
    }
  }
  
  
  /**
   * The listener is detached so that this update neither pushes a threshold to the renderer nor
   * rebuilds surfaces. It is added back afterwards so that later user drags still work. The label
   * text is taken from thress directly.
   */
  public void updateRendThresholdSlider(int thress, int minimumValue)
  {
    m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
    m_RendThresholdSlider.setValue(thress);
    m_RendThresholdSlider.setMinimum(minimumValue);
    m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener); 
    m_RendThresholdLabel.setText(Integer.toString(thress));
  }
 
  /**
   * Uses the operation-step image stored under index 6. If there is none, nothing changes.
   * Otherwise it becomes the selected step and its state is loaded into the current data.
   */
  private void setSegmentsToInitialPosition()
  {
    CImage initialPositionOpStepCImage = surgeryContainer_.getOpStepCImage(6);
    if(initialPositionOpStepCImage != null)
    {
    	RxLogWriter.LOG.info("Setting bone segments to initial position");
      surgeryContainer_.setSelectedOpStepCImage(initialPositionOpStepCImage);
      loadOperationStepStateToCurrentData(initialPositionOpStepCImage);
    }
  }
  
  /**
   * Always returns null; the snapshot reaches the 2D viewer through process2DImage on a worker
   * thread. A null image is logged and skipped. Any earlier generation thread is joined first, so
   * only one runs at a time, and an interruption during the wait is ignored.
   */
  public LinkedList<CDecodedImage> storeSnapshot(final BufferedImage buffImage)
  {
    if (buffImage == null)
    {
      RxLogWriter.LOG.debug("SurgeryUI:onSnapshot:null image");
      return null;
    }

    if ((m_GeneratePrintImages != null) && (m_GeneratePrintImages.isAlive()))
    {
      try
      {
        m_GeneratePrintImages.join();
      }
      catch (InterruptedException e1)
      {
      }
    }
    
    m_GeneratePrintImages = new Thread(new Runnable()
    {
      public void run()
      {
        m_PrintedCDimages = new LinkedList<CDecodedImage>();
        // A blank CImage acts as the template. Its info is copied and given ID 0 plus fixed type
        // and subtype values, and its attributes and params are carried over to the new image.
        CImage image = new CImage(new ImageInfo(), null);

        ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
       
        imageInfo.setImageID(0);
        imageInfo.setImageType(4);
        imageInfo.setImageSubType(2);
        
        
        double scale = m_SurfacePanel.getCanvas().getScaleFor2DSnapshot();
        // The canvas scale is truncated by the cast, so a scale of 2.7 gives a pixel size of 2.
        imageInfo.setPixelSize((int)scale);


        CImage cimage = new CImage(imageInfo, null);
        LinkedList<ImageAttrib> attribs = image.cloneAttributes();
        cimage.setAttributes(attribs);

        // Two attributes on the cloned list are overwritten by key. The first gets the template
        // image's ID, and the other gets a fixed value.
        cimage.replaceAttribute(8, image.getImageInfo().getImageID());
        cimage.replaceAttribute(190, 13);

        LinkedList<ImageParam> params = image.getImageParams();
        cimage.setImageParams(params);

        /*
         * New image in 2d viewer...
         */
        CDecodedImage cdimage = new CDecodedImage(cimage);
        cdimage.setImage(buffImage);

        // Snapshots with zero width or height are dropped without reaching the 2D module. In both
        // branches m_PrintedCDimages is reset to null afterwards.
        if (buffImage.getHeight() > 0 && buffImage.getWidth() > 0 && cdimage != null)
        {
          m_PrintedCDimages.add(cdimage);
          m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, true, false);
          m_PrintedCDimages = null;
        }
        else
        {
          m_PrintedCDimages = null;
        }
      }
    });
    m_GeneratePrintImages.start();

    // Counts from 10 up to 99 in 100 ms sleeps, so it runs at most 89 steps, about 8.9 seconds. It
    // stops early once the generation thread is gone or no longer alive.
    Thread progress = new Thread(new Runnable()
    {
      public void run()
      {
        int progress = 10;
        try
        {
          while (progress != 99)
          {
            Thread.sleep(100);
            progress++;
            if ((m_GeneratePrintImages == null) || !m_GeneratePrintImages.isAlive())
            {
              break;
            }
          }
          if (m_GeneratePrintImages != null && !m_GeneratePrintImages.isAlive())
          {
            return;
          }
          return;
        }
        catch (Exception e)
        {
        }
      }
    });
    progress.start();
    return null;
  }
  
	
}
