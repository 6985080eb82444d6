/*
 * Builds the Swing controls of the surgery view: a measuring and trimming toolbar, an adjust panel
 * with window, level, sharpen and overlay transparency sliders, an adjust toolbar with zoom,
 * annotation, histogram and slice visibility toggles, and a surgical tools panel. Button actions
 * forward the user's choice to the surface panel, the center panel, the controllers and the
 * surgery container. Slider listeners push each new value into the image controller or container
 * and then call lookupTableChanged so the views redraw. The actions read m_SurfacePanel,
 * m_SurgeryCenterPanel and surgeryContainer_ only when they fire, so these must be assigned before
 * the user clicks or drags.
 */
package torrotor.surgery;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.jawtracking.RxCanvas3D;
import torrotor.panoramic.ScrollPanel;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import sellemex.types.CBoneSegment;
import sellemex.types_3d.Constant3D;

public class SurgeryUI extends AbstractUI
  implements ModuleChangeListener, SliceChangeListener,
             ActionModeChangeListener, ModelChangeListener
{
  private SurgeryCenterPanel    m_SurgeryCenterPanel;
  private ScrollPanel           m_PanelX;
  private ScrollPanel           m_PanelY;
  private ScrollPanel           m_PanelZ;
  private SurgerySurfacePanel   m_SurfacePanel = null;
  private SurgeryMoveModePanel  m_SpinnerPanel;
  private TrimmingToolPanel     m_TrimmingToolPanel;
  private AutoCutPanel          m_AutoCutPanel;
  private JToggleButton         m_ButtonTrim;
  private JToggleButton         m_ButtonResetMeasurements;
  private JToggleButton         m_ShowSagittalButton;
  private JToggleButton         m_ShowCoronalButton;
  private JToggleButton         m_ShowAxialButton;
  private AbstractButton        m_SoftResetButton;
	
  /**
   * Default overlay value on the slider's 0 to 255 scale; the label turns it into a percent with
   * integer division, so 123 * 100 / 255 = 12300 / 255 gives 48 and the label starts as "48%".
   */
  private static int            m_OverlayTransparencyDefault = 123;
  /**
   * Starts at the default, so the slider and its label agree before any listener is attached.
   */
  protected final JSlider       m_OverlayTransparencySlider = new JSlider(JSlider.HORIZONTAL, 0, 255, m_OverlayTransparencyDefault);
  protected final JLabel        m_OverlayTransparencyLabel = new JLabel(Integer.toString(m_OverlayTransparencyDefault * 100/255) + "%");
  /**
   * Built in createAdjustPanel and kept in a field, like the window, level and sharpen listeners.
   */
  protected ChangeListener      m_OverlayTransparencySliderChangeListener;

  /**
   * Receives the overlay transparency each time the overlay slider moves.
   */
  private SurgeryContainer      surgeryContainer_;

  //============================================================================
  // toolbar
  //============================================================================
  //
  private JPanel createToolsButtonPanel()
  {
    // One Action variable is reused: each button takes the action built just before it, so a new
    // action must be assigned before each createButton call.
    Action action = null;
    boolean    toggleButton  = true;
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
    
    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    
    // trimming
    toggleButton = true;
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        final AbstractButton b = (AbstractButton)e.getSource();
        // resetSurgeryMode gets the button and its new state before the measuring buttons are
        // touched.
        SurgeryUI.this.resetSurgeryMode(b, b.isSelected());
        if ( b.isSelected() )
        {
          m_ButtonMeasureLength.setEnabled(false);
          m_ButtonMeasureAngle.setEnabled(false);
          m_ButtonResetMeasurements.setEnabled(false);
          m_TrimmingToolPanel.initPanel(SurgeryUI.this);
        }
      }
    };
    m_ButtonTrim = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_trim_dental_area.png"), 
      ResImg3D.loadIcon("i_trim_dental_area_s.png"), 
      ResImg3D.loadIcon("i_trim_dental_area_s.png"), 
      ResImg3D.TIP_TRIM_PAINTBRUSH, 
      toggleButton, 
      "ResImg3D.TIP_TRIM_PAINTBRUSH"
    );
    buttonList .add(m_ButtonTrim);
    // Trim, length and angle go into m_ExclusiveButtons; the reset button is left out of this
    // list.
    m_ExclusiveButtons.add(m_ButtonTrim);      
    
    // measure length
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        final AbstractButton b = (AbstractButton)e.getSource();
        // Clearing the angle toggle first means at most one of the two measuring tools stays
        // selected.
        SurgeryUI.this.m_ButtonMeasureAngle.setSelected(false);
        // The GUI mode is saved here and restored after the switch, so setLengthMeasuringMode
        // cannot leave the canvas in a different GUI mode.
        RxCanvas3D.GUIMode guiMode = m_SurfacePanel.getCurrentGUIMode();
        // onMeasureMode runs only when the tool is being switched on; it gets 2 here and 1 from
        // the angle tool.
        if (b.isSelected()) SurgeryUI.this.onMeasureMode(m_ButtonMeasureLength.isSelected(), 2);
        m_SurfacePanel.setLengthMeasuringMode(b.isSelected());
        m_SurfacePanel.setCurrentGUIMode(guiMode);
      }
    };
    m_ButtonMeasureLength = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg.loadIcon("i_length_32.png"), 
      ResImg.loadIcon("i_length_32_s.png"), 
      ResImg.loadIcon("i_length_32_s.png"), 
      ResImg3D.TIP_MEASURE_LENGTH, 
      toggleButton, 
      "ResImg3D.TIP_MEASURE_LENGTH"
    );
    buttonList.add(m_ButtonMeasureLength);
    m_ExclusiveButtons.add(m_ButtonMeasureLength);

    // measure angle
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        final AbstractButton b = (AbstractButton)e.getSource();
        // Mirror of the length action: the length toggle is cleared and the GUI mode is restored
        // after the angle mode changes.
        SurgeryUI.this.m_ButtonMeasureLength.setSelected(false);
        RxCanvas3D.GUIMode guiMode = m_SurfacePanel.getCurrentGUIMode();
        if (b.isSelected()) SurgeryUI.this.onMeasureMode(m_ButtonMeasureAngle.isSelected(), 1);
        m_SurfacePanel.setAngleMeasuringMode(b.isSelected());
        m_SurfacePanel.setCurrentGUIMode(guiMode);
      }
    };
    m_ButtonMeasureAngle = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg.loadIcon("i_angle_32.png"), 
      ResImg.loadIcon("i_angle_32_s.png"), 
      ResImg.loadIcon("i_angle_32_s.png"), 
      ResImg3D.TIP_MEASURE_ANGLE, 
      toggleButton, 
      "ResImg3D.TIP_MEASURE_ANGLE"
    );
    buttonList.add(m_ButtonMeasureAngle);
    m_ExclusiveButtons.add(m_ButtonMeasureAngle);

    // reset measurements
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        final AbstractButton b = (AbstractButton)e.getSource();
        // Measurements are cleared in two places, the surface panel and the controller's lengths
        // and angles stored under the "SU" UI key; skipping either would leave old values behind.
        SurgeryUI.this.m_SurfacePanel.resetMeasurements();
				SurgeryUI.this.m_Controller.clearLengthsAndAngles(Constant3D.getUIKey("SU"));
        // The button is created as a toggle, so it is deselected at once and acts like a push
        // button.
        b.setSelected(false);
      }
    };
    toggleButton = true;
    m_ButtonResetMeasurements = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_trim_reset.png"), 
      ResImg3D.loadIcon("i_trim_reset_s.png"), 
      null, 
      "Reset measurements", 
      toggleButton, 
      "Reset measurements"
    );
    buttonList.add(m_ButtonResetMeasurements);
    
    // assemble the tool bar 0
    int buttonsPerRow = 6;
    int panelID       = RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY;
    int subParID      = RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S6;
    
    JPanel tbg0 = RomexisToolBar.createToolBarPanel(
                                      ResImg3D.L_CEPHALOMETRIC_TOOLS, 
                                      buttonList, 
                                      -buttonsPerRow, 
                                      panelID, 
                                      subParID,
                                      true, 
                                      false);
    buttonPanel.add(tbg0);
   
    // nothing more to do
    buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    buttonPanel.setOpaque(false);
    return buttonPanel;
  }

  //============================================================================
  // controls
  //============================================================================
  //
  @Override
  protected JPanel createAdjustPanel()
  {
    JPanel adjustPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    adjustPanel.setOpaque(false);
    adjustPanel.setBackground(LAFConstants.grey7);
    adjustPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    
    // The overlay slider row is appended to the base class slider panel, below its other sliders.
    JPanel panel = createAdjustPanelSliders();
    
    JPanel overlayTransparencyPanel = PanelFactory.createSliderPanel(
        "d_adjust_overlay.png", m_OverlayTransparencySlider, m_OverlayTransparencyLabel);
    m_OverlayTransparencyLabel.setFont(PanelFactory.m_SmallFont);
    m_OverlayTransparencyLabel.setForeground(LAFConstants.GREY0);
    m_OverlayTransparencyLabel.setOpaque(false);
    m_OverlayTransparencySlider.setEnabled(true);
    m_OverlayTransparencySlider.setToolTipText(ResImg3D.TIP_ADJUST_OVERLAY_TRANSPARENCY);

    m_OverlayTransparencySlider.setOpaque(false);
        
    UsageTrackingTools.registerSlider(m_OverlayTransparencySlider, "ResImg3D.TIP_ADJUST_OVERLAY_TRANSPARENCY");
    
    panel.add(Box.createRigidArea(new Dimension(0, 2)));
    panel.add(overlayTransparencyPanel);

    JPanel buttonPanel = createAdjustButtonPanel(
                              RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY, 
                              RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S1);
    buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    JPanel surfaceQualityControlPanel = createSurfaceQualityControlPanel();
    
    adjustPanel.add(panel);
    adjustPanel.add(Box.createVerticalStrut(8));
    adjustPanel.add(surfaceQualityControlPanel);
    adjustPanel.add(Box.createRigidArea(new Dimension(0, 14)));
    adjustPanel.add(buttonPanel);
    
    // Each image slider listener follows the same order: update the label, which returns the
    // slider value; read the other value from the controller; rebuild the lookup table; then call
    // lookupTableChanged so the views repaint.
    m_WindowSliderChangeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // Window comes from the slider while level is read back from the controller, so both
        // values reach updateLookupTable together.
        int window = updateWindowLabel();
        int level = m_ImageController.getLevelValue();
        m_ImageController.updateLookupTable(window, level);        
        m_ImageController.lookupTableChanged();
      }
    };
    m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);
    
    m_LevelSliderChangeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        int level = updateLevelLabel();
        int window = m_ImageController.getWindowValue();
        m_ImageController.updateLookupTable(window, level);
        m_ImageController.lookupTableChanged();
      }
    };
    m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);
    
    m_SharpenSliderChangeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // Sharpen skips updateLookupTable and only calls setSharpen before the change notice.
        int sharpen = updateSharpenLabel();
        m_ImageController.setSharpen(sharpen);
        m_ImageController.lookupTableChanged();        
      }
    };
    m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
    
    m_OverlayTransparencySliderChangeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e) {
        // Overlay transparency goes to the surgery container, not the image controller;
        // lookupTableChanged is still called so the views redraw with the new overlay.
        int overlayTransparency = updateOverlayTransparencyLabel();
        surgeryContainer_.setTransparency(overlayTransparency);
        m_ImageController.lookupTableChanged();        
      }
    };
    m_OverlayTransparencySlider.addChangeListener(m_OverlayTransparencySliderChangeListener);
    
    // All listeners are attached before the defaults are applied. Window and level are seeded with
    // the controller defaults divided by 16, so a default window of 4000 gives 250.
    setWindow(m_ImageController.getDefaultWindow() / 16);
    setLevel(m_ImageController.getDefaultLevel() / 16);
    setSharpen(m_ImageController.getDefaultSharpen());
    // The overlay default is the same static 123 the slider and label were built with.
    setOverlayTransparency(m_OverlayTransparencyDefault);

    return adjustPanel;    
  }
  
  
  //============================================================================
  // button panel
  //============================================================================
  //
  @Override
  protected JPanel createAdjustButtonPanel(int mainToolbarId, int subToolbarId)
  {
    Action action = null;
    AbstractButton button = null;
    
    boolean isModeButton = true;
    boolean toggleButton = true;
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

    // Zoom
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Zoom mode is set on the controller for this UI's key and follows the toggle's new state.
        m_Controller.setZoomMode(getUIKey(), ((AbstractButton)e.getSource()).isSelected());        
      }
    };
    button = ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_zoom.png"),
      ResImg3D.loadIcon("i_zoom_s.png"),
      null,
      ResImg3D.TIP_ZOOM_MODE,
      toggleButton, 
      "ResImg3D.TIP_ZOOM_MODE"
    );
    m_ButtonZoom = (JToggleButton)button;
    // Zoom starts selected; setSelected on a JToggleButton fires no ActionEvent, so the controller
    // is not called here.
    m_ButtonZoom.setSelected(true);
    buttonList .add(button);

    // toggle anno
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        final boolean show = ((AbstractButton)e.getSource()).isSelected();
        SurgeryUI.this.onToggleOverlay(show);
      }
    };
    button = ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_show_orient_lines.png"), 
      ResImg3D.loadIcon("i_show_orient_lines_s.png"), 
      ResImg3D.loadIcon("i_show_orient_lines_h.png"), 
      ResImg3D.TIP_SHOW_ANNOS, 
      toggleButton, 
      "ResImg3D.TIP_SHOW_ANNOS"
    );
    m_ButtonShowOLns = (JToggleButton) button;
    // Annotations start selected without calling onToggleOverlay, for the same reason.
    m_ButtonShowOLns.setSelected(true);
    buttonList .add(button);
    
    // softreset
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        SurgeryUI.this.onResetOrientation();
      }
    };
    isModeButton = false;
    // Soft reset is built with the toggle flag false, so it is a plain button that runs
    // onResetOrientation on each click.
    m_SoftResetButton = ButtonFactory.createButton(
                        action,
                        ResImg3D.loadIcon("i_soft_reset.png"), 
                        ResImg3D.loadIcon("i_soft_reset_s.png"), 
                        null,
                        ResImg3D.L_RESET_ORIENTATION, 
                        false, 
                        "ResImg3D.L_RESET_ORIENTATION");
    m_SoftResetButton.setSelected(false);
    

    // histogramdlg
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        SurgeryUI.this.onHistogramDialog();
      }
    };
    button = ButtonFactory.createButton
    (
      action, 
      ResImg.loadIcon("i_measure_histogram.png"), 
      ResImg.loadIcon("i_measure_histogram_s.png"), 
      null,
      ResImg.L_TB_3DH_ADJUST_LEVELS, 
      toggleButton, 
      "ResImg.L_TB_3DH_ADJUST_LEVELS"
    );
    // The histogram dialog toggle starts off and opens the dialog through onHistogramDialog.
    button.setSelected(false);
    m_HistogramDlgButton = (JToggleButton)button;  
    buttonList.add(button);
    
    
    // sagittal
    isModeButton = true;
    toggleButton = true;
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Each slice button shows or hides its center panel by key ("SX", "SY" or "SZ") and then
        // calls updateRenderingPlaneVisibility so the 3D planes match the panels shown.
        m_SurgeryCenterPanel.showSlicePanel( "SX", ((AbstractButton)e.getSource()).isSelected());
        updateRenderingPlaneVisibility();
      }
    };
    m_ShowSagittalButton = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_compare_sagittal.png"), 
      ResImg3D.loadIcon("i_compare_sagittal_s.png"), 
      ResImg3D.loadIcon("i_compare_sagittal_s.png"), 
      ResImg3D.L_COMPARE_SAGITTAL_VIEW, 
      toggleButton, 
      "ResImg3D.L_COMPARE_SAGITTAL_VIEW"
    );
    // Sagittal and axial start selected and coronal starts off. These calls fire no action, so the
    // center panel's first layout has to agree with them by itself.
    m_ShowSagittalButton.setSelected(true);
    buttonList.add(m_ShowSagittalButton);

    // coronal
    isModeButton = true;
    toggleButton = true;
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
          m_SurgeryCenterPanel.showSlicePanel( "SY", ((AbstractButton)e.getSource()).isSelected());
          updateRenderingPlaneVisibility();
      }
    };
    m_ShowCoronalButton = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_compare_coronal.png"), 
      ResImg3D.loadIcon("i_compare_coronal_s.png"), 
      ResImg3D.loadIcon("i_compare_coronal_s.png"), 
      ResImg3D.L_COMPARE_CORONAL_VIEW, 
      toggleButton, 
      "ResImg3D.L_COMPARE_CORONAL_VIEW"
    );
    m_ShowCoronalButton.setSelected(false);
    buttonList.add(m_ShowCoronalButton);

    // axial
    isModeButton = true;
    toggleButton = true;
    action = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
          m_SurgeryCenterPanel.showSlicePanel( "SZ", ((AbstractButton)e.getSource()).isSelected());
          updateRenderingPlaneVisibility();
      }
    };
    m_ShowAxialButton = (JToggleButton)ButtonFactory.createButton
    (
      action, 
      ResImg3D.loadIcon("i_compare_axial.png"), 
      ResImg3D.loadIcon("i_compare_axial_s.png"), 
      ResImg3D.loadIcon("i_compare_axial_s.png"), 
      ResImg3D.L_COMPARE_AXIAL_VIEW, 
      toggleButton, 
      "ResImg3D.L_COMPARE_AXIAL_VIEW"
    );
    m_ShowAxialButton.setSelected(true);
    buttonList.add(m_ShowAxialButton);
    
    // pack all into a toolbar
    int buttonsPerRow = 6;

    JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    buttonPanel.setOpaque(false);
    buttonPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

    // keep track of the buttons
    m_PopupButtonList.add(new String(ResImg3D.L_ADJUST));
    m_PopupButtonList.addAll(buttonList);

    // assemble the tool bar; the toolbar ids are always the surgery ones
    JPanel tbg0 = RomexisToolBar.createToolBarPanel(
                                            ResImg3D.L_ADJUST, 
                                            buttonList, 
                                            -buttonsPerRow, 
                                            RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_SURGERY, 
                                            RomexisToolBar.TOOLBAR_SUB_3DIMAGING_SURGERY_S1, 
                                            true, 
                                            false);
    buttonPanel.add(tbg0);
    
    return buttonPanel;
  }
  
  /**
   * Adds all three slice panels, X, Y and Z, as listeners for changes to the given bone segment.
   */
  public void addSlicePanelsToSegmentChangeListener(CBoneSegment segment) {
    m_PanelX.addPanelToSegmentChangeListener(segment);
    m_PanelY.addPanelToSegmentChangeListener(segment);
    m_PanelZ.addPanelToSegmentChangeListener(segment);    
  }

  protected JPanel createSurgicalToolsPanel()
  {
    // The move mode panel is created first and sized to the control panel width with a height of
    // 100, the same size as the auto cut panel.
    m_SpinnerPanel = new SurgeryMoveModePanel(this, new Dimension(m_ControlPanelWidth, 100), m_ImageController);    
    JPanel toolsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    toolsPanel.setOpaque(false);     
    toolsPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
    toolsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    JPanel buttonPanel = createSurgicalToolsButtonPanel();
    // The button panel is replaced by its strut-wrapped form, and the later alignment call acts on
    // the wrapper.
    buttonPanel = UITools.wrapInStrutPanel(buttonPanel);

    m_AutoCutPanel = new AutoCutPanel(this.m_RendererPanel, this.m_Controller, this, new Dimension(m_ControlPanelWidth, 100));
    // Auto cut and move mode panels are added hidden, below the buttons, and stay hidden until
    // other code makes them visible.
    m_AutoCutPanel.setVisible(false);

    m_SpinnerPanel.setVisible(false);        
    
    toolsPanel.add(buttonPanel);
    toolsPanel.add(m_AutoCutPanel);
    toolsPanel.add(m_SpinnerPanel);      
    
    buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    
    return toolsPanel;
  }
  
}
