/*
 * Builds the shared rendering control panel for the 3D views and routes its slider changes to the
 * rendering. The panel has sliders for brightness, contrast, threshold, transparency, volume
 * transparency and three opacity levels, each wired to a listener. Each listener shows the slider
 * value in its label and passes the value on through setRendBrightness, setRendContrast,
 * setRendThreshold and similar methods, or straight to the RendererPanelRT. The threshold and
 * volume transparency sliders also switch the X-ray and annotation overlay toggle buttons to match
 * their value. Listeners and the panels they sit in only exist after createRendCntlPanel has run.
 */
package torrotor.ui;
import java.awt.Color;
import java.awt.Dimension;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IColorReceiver;
import belsatec.ui.LevelsDlg;
import belsatec.uikit.PanelFactory;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import cyrerex.LAFConstants;
import sellemex.types_3d.Constant3D;

/**
 * This is the base UI from which all the other module specific UIs are inherited.
 *
 * It contains functions to update the common elements in the module specific UI,
 * such as the rendering control sliders.
 */
public abstract class AbstractUI extends JPanel implements ActionModeChangeListener, ImageChangeListener, IColorReceiver
{

  /**
   * Renderer that receives the threshold, soft tissue overlay and volume transparency updates;
   * setRendThreshold does nothing while it is null.
   */
  protected RendererPanelRT m_RendererPanel;

  /**
   * Brightness and contrast sliders run from 0 to 255, and their listeners scale the value by 16
   * before use, so the rendering sees 0 to 4080.
   */
  protected final JSlider m_RendBrightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, 0);
  protected final JSlider m_RendContrastSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, 0);
  /**
   * Initial label texts only set the starting width and text; the listeners overwrite them with
   * live values.
   */
  protected final JLabel m_RendBrightnessLabel = new JLabel("4095");
  protected final JLabel m_RendContrastLabel = new JLabel("4095");
  protected final JLabel m_RendThresholdLabel = new JLabel("400");
  protected final JLabel m_RendMultiOpacityLabel1 = new JLabel("100");
  protected final JLabel m_RendMultiOpacityLabel2 = new JLabel("100");
  protected final JLabel m_RendMultiOpacityLabel3 = new JLabel("100");
  protected final JLabel m_TransparencyLabel = new JLabel("10");

  /**
   * Threshold slider from 1 to 4095; at 4095 its listener turns the X-ray overlay off, and below
   * that it turns the overlay on.
   */
  protected JSlider m_RendThresholdSlider = new JSlider(JSlider.HORIZONTAL, 1, 4095, 4095);
  /**
   * Replaced by a new slider in createRendCntlPanel, so listeners or settings applied to this
   * initial instance are lost.
   */
  protected JSlider m_RendTransparencySlider = new JSlider(JSlider.HORIZONTAL, 0, 10, 6);
  /**
   * Three opacity sliders from 0 to 100 that share one listener, so moving any of them resends all
   * three values.
   */
  protected JSlider m_RendMultiOpacitySlider1 = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
  protected JSlider m_RendMultiOpacitySlider2 = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
  protected JSlider m_RendMultiOpacitySlider3 = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);

  /**
   * Panel holding the three opacity sliders; the basic controls panel holds contrast, brightness
   * and threshold.
   */
  protected JPanel m_RendMultiOpacityPanel;
  protected JPanel m_RendBasicControlsPanel;
  /**
   * Volume transparency in percent, from 0 to 100 with a default of 40; its listener divides by
   * 100 before passing it to the renderer.
   */
  protected JSlider m_VolumeTransparencySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 40);
  /**
   * Shows "50" until createRendCntlPanel sets it to "40%" or the listener writes a value; the
   * "40%" is only set when this slider is added to the panel.
   */
  protected final JLabel m_VolumeTransparencyLabel = new JLabel("50");

  /**
   * Assigned in createRendCntlPanel and null before it runs.
   */
  protected ChangeListener m_RendThresholdSliderChangeListener;
  protected ChangeListener m_RendTransparencySliderChangeListener;
  protected ChangeListener m_RendBrightnessSliderChangeListener;
  protected ChangeListener m_RendContrastSliderChangeListener;
  protected ChangeListener m_VolumeTransparencySliderChangeListener;
  protected ChangeListener m_RendMultiOpacitySliderChangeListener;

  /**
   * Switched by the threshold and volume transparency listeners through doClick, so any action
   * listeners on these buttons run as on a user click. They must be assigned before those sliders
   * change, as the listeners use them without a null check.
   */
  protected JToggleButton m_RendAnnoOverlayButton;
  protected JToggleButton m_RendXRayOverlayButton;

  /**
   * Holds the actual parameter settings for the rendering.
   */
  public ImageController m_ImageController;

  /**
   * The controller for the panoramic segments.
   */
  public ActionController m_Controller;

  /**
   * The viewing module this UI belongs to.
   *
   * If set, a lower default rendering transparency is used.
   */
  public Img3DModule m_Img3DModule;

  /**
   * While this dialog is showing, opacity slider changes go to it instead of straight to
   * setRendMultiThreshold.
   */
  protected Levels3dDlg m_RendHistogramDlg;

  /**
   * Its selected item decides in setRendThreshold whether a threshold goes to hard tissue, soft
   * tissue or the panoramics.
   */
  protected JComboBox<String> m_RendSettingsSelectionCombo;
  /**
   * Compared with the combo's selected item using equals in setRendThreshold.
   */
  protected static final String REND_HARD_TISSUE = ResImg3D.L_HARD_TISSUE;
  protected static final String REND_SOFT_TISSUE = ResImg3D.L_SOFT_TISSUE;


  /**
   * Construction of the rendering control panel.
   *
   * The transparency slider is only added if the UI key is not "SU"; the volume transparency
   * slider is additionally left out for the UI key "M".
   *
   * @param updateRendValues
   *          whether the controls are initialised from the current rendering values
   * @return the constructed rendering control panel
   */
  protected JPanel createRendCntlPanel(boolean updateRendValues)
  {
    // Default transparency is 5, or 2 when a viewing module is set; the cast to int keeps these as
    // whole slider steps.
    double transparency = 5.0;
    if (m_Img3DModule != null)
    {
      transparency = 2.0;
    }

    // A new slider is made on every call so that its start value follows the current module
    // setting.
    m_RendTransparencySlider = new JSlider(JSlider.HORIZONTAL, 0, 10, (int) transparency);

    // Each slider panel pairs an icon, the slider and its value label; the setBackground and
    // setOpaque calls below then make it show the dark panel behind it.
    JPanel transparency_panel = PanelFactory.createSliderPanel("d_transparency.png", m_RendTransparencySlider,
                                                               m_TransparencyLabel);

    JPanel contrast_panel = PanelFactory.createSliderPanel("d_contrast.png", m_RendContrastSlider, m_RendContrastLabel);
    JPanel brightness_panel = PanelFactory.createSliderPanel("d_brightness.png", m_RendBrightnessSlider,
                                                             m_RendBrightnessLabel);
    JPanel vol_transparency_panel = PanelFactory.createSliderPanel("d_adjust_overlay.png", m_VolumeTransparencySlider,
                                                                   m_VolumeTransparencyLabel);

    transparency_panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    contrast_panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    brightness_panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    vol_transparency_panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);

    transparency_panel.setOpaque(false);
    contrast_panel.setOpaque(false);
    brightness_panel.setOpaque(false);
    vol_transparency_panel.setOpaque(false);

    // Inverted, so the slider's low end sits on the right; the listeners then show 4080 minus the
    // scaled value in the label.
    m_RendContrastSlider.setInverted(true);
    m_RendBrightnessSlider.setInverted(true);

    m_RendTransparencySlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_TRANSPARENCY);
    m_RendBrightnessSlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_BRIGHTNESS);
    m_RendContrastSlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_CONTRAST);
    m_RendThresholdSlider.setToolTipText(ResImg3D.TIP_SET_3D_REND_CUTOFF);
    m_VolumeTransparencySlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_VOLUME_TRANSPARENCY);

    m_RendMultiOpacitySlider1.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_OPACITY_LOW);
    m_RendMultiOpacitySlider2.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_OPACITY_MID);
    m_RendMultiOpacitySlider3.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_OPACITY_HIGH);

    // Fixing preferred and maximum size at the minimum size of the current text keeps the label
    // from resizing the row when the number changes.
    m_TransparencyLabel.setPreferredSize(new Dimension(m_TransparencyLabel.getMinimumSize()));
    m_TransparencyLabel.setMaximumSize(new Dimension(m_TransparencyLabel.getMinimumSize()));

    m_RendContrastLabel.setPreferredSize(new Dimension(m_RendContrastLabel.getMinimumSize()));
    m_RendContrastLabel.setMaximumSize(new Dimension(m_RendContrastLabel.getMinimumSize()));

    m_RendBrightnessLabel.setPreferredSize(new Dimension(m_RendBrightnessLabel.getMinimumSize()));
    m_RendBrightnessLabel.setMaximumSize(new Dimension(m_RendBrightnessLabel.getMinimumSize()));

    // update it manually
    m_TransparencyLabel.setText(java.lang.Integer.toString((int) transparency));

    m_VolumeTransparencyLabel.setPreferredSize(new Dimension(m_VolumeTransparencyLabel.getMinimumSize()));
    m_VolumeTransparencyLabel.setMaximumSize(new Dimension(m_VolumeTransparencyLabel.getMinimumSize()));

    m_TransparencyLabel.setForeground(Color.WHITE);
    m_RendContrastLabel.setForeground(Color.WHITE);
    m_RendBrightnessLabel.setForeground(Color.WHITE);
    m_VolumeTransparencyLabel.setForeground(Color.WHITE);

    m_RendTransparencySlider.setOpaque(false);
    m_RendBrightnessSlider.setOpaque(false);
    m_RendContrastSlider.setOpaque(false);
    m_RendThresholdSlider.setOpaque(false);
    m_RendMultiOpacitySlider1.setOpaque(false);
    m_RendMultiOpacitySlider2.setOpaque(false);
    m_RendMultiOpacitySlider3.setOpaque(false);
    m_VolumeTransparencySlider.setOpaque(false);

    // register sliders for usage tracking
    UsageTrackingTools.registerSlider(m_RendTransparencySlider, "ResImg3D.TIP_ADJUST_3D_REND_TRANSPARENCY");
    UsageTrackingTools.registerSlider(m_RendBrightnessSlider, "ResImg3D.TIP_ADJUST_3D_REND_BRIGHTNESS");
    UsageTrackingTools.registerSlider(m_RendContrastSlider, "ResImg3D.TIP_ADJUST_3D_REND_CONTRAST");
    UsageTrackingTools.registerSlider(m_RendThresholdSlider, "ResImg3D.TIP_SET_3D_REND_CUTOFF");
    UsageTrackingTools.registerSlider(m_VolumeTransparencySlider, "ResImg3D.TIP_ADJUST_3D_REND_VOLUME_TRANSPARENCY");
    UsageTrackingTools.registerSlider(m_RendMultiOpacitySlider1, "ResImg3D.TIP_ADJUST_3D_REND_OPACITY_LOW");
    UsageTrackingTools.registerSlider(m_RendMultiOpacitySlider2, "ResImg3D.TIP_ADJUST_3D_REND_OPACITY_MID");
    UsageTrackingTools.registerSlider(m_RendMultiOpacitySlider3, "ResImg3D.TIP_ADJUST_3D_REND_OPACITY_HIGH");

    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    panel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    panel.setOpaque(false);
    panel.setAlignmentX(Box.CENTER_ALIGNMENT);
    m_RendBasicControlsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_RendBasicControlsPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    m_RendBasicControlsPanel.setOpaque(false);
    panel.add(m_RendBasicControlsPanel);
    // Contrast is added first so that it sits above brightness and threshold in the vertical box.
    if (getUIKey() != "SU")
    {
      m_RendBasicControlsPanel.add(contrast_panel);
    }
    m_RendBasicControlsPanel.add(brightness_panel);

    // The label starts at "4095" because the threshold slider starts at 4095, and the four digits
    // also set the label width.
    m_RendThresholdLabel.setText("4095");
    m_RendThresholdLabel.setForeground(Color.WHITE);

    m_RendThresholdSliderChangeListener = new ChangeListener()
    {

      @Override
      public void stateChanged(ChangeEvent e)
      {

        int thress = m_RendThresholdSlider.getValue();
        m_RendThresholdLabel.setText(java.lang.Integer.toString(thress));
        // Example: moving the threshold to 3000 with the X-ray overlay off clicks it on; moving
        // back to 4095 clicks it off. The check on isSelected keeps doClick from flipping a button
        // that is already in the wanted state.
        if (thress < 4095 && !m_RendXRayOverlayButton.isSelected())
        {
          m_RendXRayOverlayButton.doClick();
        }
        else if (thress >= 4095 && m_RendXRayOverlayButton.isSelected())
        {
          m_RendXRayOverlayButton.doClick();
        }
        // The overlay button is updated before the threshold is applied.
        setRendThreshold(thress);
      }
    };

    m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);

    // The contrast_panel variable is reused here for the threshold slider panel, which goes below
    // contrast and brightness.
    contrast_panel = PanelFactory.createSliderPanel("d_threshold_up.png", m_RendThresholdSlider, m_RendThresholdLabel);

    m_RendThresholdLabel.setPreferredSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));
    m_RendThresholdLabel.setMaximumSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));

    // Set to "4095" so the label width fits four digits, although these sliders only reach 100.
    m_RendMultiOpacityLabel1.setText("4095");
    m_RendMultiOpacityLabel1.setForeground(Color.WHITE);

    m_RendMultiOpacityLabel2.setText("4095");
    m_RendMultiOpacityLabel2.setForeground(Color.WHITE);

    m_RendMultiOpacityLabel3.setText("4095");
    m_RendMultiOpacityLabel3.setForeground(Color.WHITE);

    m_RendMultiOpacityLabel1.setPreferredSize(new Dimension(m_RendMultiOpacityLabel1.getMinimumSize()));
    m_RendMultiOpacityLabel1.setMaximumSize(new Dimension(m_RendMultiOpacityLabel1.getMinimumSize()));

    m_RendMultiOpacityLabel2.setPreferredSize(new Dimension(m_RendMultiOpacityLabel2.getMinimumSize()));
    m_RendMultiOpacityLabel2.setMaximumSize(new Dimension(m_RendMultiOpacityLabel2.getMinimumSize()));

    m_RendMultiOpacityLabel3.setPreferredSize(new Dimension(m_RendMultiOpacityLabel3.getMinimumSize()));
    m_RendMultiOpacityLabel3.setMaximumSize(new Dimension(m_RendMultiOpacityLabel3.getMinimumSize()));

    // set small font
    m_RendContrastLabel.setFont(PanelFactory.m_SmallFont);
    m_RendBrightnessLabel.setFont(PanelFactory.m_SmallFont);
    m_TransparencyLabel.setFont(PanelFactory.m_SmallFont);
    m_RendThresholdLabel.setFont(PanelFactory.m_SmallFont);
    m_VolumeTransparencyLabel.setFont(PanelFactory.m_SmallFont);
    m_RendMultiOpacityLabel1.setFont(PanelFactory.m_SmallFont);
    m_RendMultiOpacityLabel2.setFont(PanelFactory.m_SmallFont);
    m_RendMultiOpacityLabel3.setFont(PanelFactory.m_SmallFont);

    m_RendBasicControlsPanel.add(contrast_panel);

    m_RendMultiOpacitySliderChangeListener = new ChangeListener()
    {

      @Override
      public void stateChanged(ChangeEvent e)
      {

        // All three values are read on every change, whichever slider fired, so the labels and the
        // target always get the full set.
        int opacity1 = m_RendMultiOpacitySlider1.getValue();
        m_RendMultiOpacityLabel1.setText(java.lang.Integer.toString(opacity1));

        int opacity2 = m_RendMultiOpacitySlider2.getValue();
        m_RendMultiOpacityLabel2.setText(java.lang.Integer.toString(opacity2));

        int opacity3 = m_RendMultiOpacitySlider3.getValue();
        m_RendMultiOpacityLabel3.setText(java.lang.Integer.toString(opacity3));

        // Check if the histogram dialog is visible
        if (m_RendHistogramDlg != null && m_RendHistogramDlg.isShowing())
        {
          // Update the histogram curve for the changed opacity value
          m_RendHistogramDlg.setMultiOpacity(opacity1, opacity2, opacity3);
        }
        else
        {
          // Reads the current multi-threshold array: indices 0 to 2 go in as thresholds, index 6
          // becomes a boolean by comparing with 1, and index 7 is passed on unchanged.
          double[] vals = m_ImageController.getRendMultiThreshold(null);

          double[] opa = LevelsDlg.calcOpacities(vals[0], vals[1], vals[2], opacity1, opacity2, opacity3, vals[6] == 1, null);
          // Passes whether the user is still dragging the slider that fired, taken from that event
          // source.
          JSlider slider = (JSlider) e.getSource();
          setRendMultiThreshold((int) vals[0], (int) vals[1], (int) vals[2], opacity1, opacity2, opacity3, opa, vals[6] == 1, vals[7],
                                slider.getValueIsAdjusting());
        }
      }
    };

    m_RendMultiOpacitySlider1.addChangeListener(m_RendMultiOpacitySliderChangeListener);
    m_RendMultiOpacitySlider2.addChangeListener(m_RendMultiOpacitySliderChangeListener);
    m_RendMultiOpacitySlider3.addChangeListener(m_RendMultiOpacitySliderChangeListener);

    // Each opacity slider panel is placed after a 6-pixel rigid area, in the order low, mid, high.
    m_RendMultiOpacityPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_RendMultiOpacityPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    m_RendMultiOpacityPanel.setOpaque(false);
    m_RendMultiOpacityPanel.setAlignmentX(Box.CENTER_ALIGNMENT);
    contrast_panel = PanelFactory.createSliderPanelDark("d_nose.png", m_RendMultiOpacitySlider1, m_RendMultiOpacityLabel1);
    m_RendMultiOpacityPanel.add(Box.createRigidArea(new Dimension(6, 0)));
    m_RendMultiOpacityPanel.add(contrast_panel);
    contrast_panel = PanelFactory.createSliderPanelDark("d_bone.png", m_RendMultiOpacitySlider2, m_RendMultiOpacityLabel2);
    m_RendMultiOpacityPanel.add(Box.createRigidArea(new Dimension(6, 0)));
    m_RendMultiOpacityPanel.add(contrast_panel);
    contrast_panel = PanelFactory.createSliderPanelDark("d_tooth.png", m_RendMultiOpacitySlider3, m_RendMultiOpacityLabel3);
    m_RendMultiOpacityPanel.add(Box.createRigidArea(new Dimension(6, 0)));
    m_RendMultiOpacityPanel.add(contrast_panel);

    // Transparency and volume transparency are left out for the "SU" key, and volume transparency
    // also for "M"; slider listeners are still attached to them.
    if (getUIKey() != "SU")
    {
      panel.add(transparency_panel);
      if (getUIKey() != "M")
      {
        panel.add(vol_transparency_panel);
        m_VolumeTransparencyLabel.setText("40%");
      }
    }

    m_RendTransparencySliderChangeListener = new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        // Transparency is used as the raw step from 0 to 10, with no scaling.
        int trans = m_RendTransparencySlider.getValue();
        m_TransparencyLabel.setText(java.lang.Integer.toString(trans));
        setRendTransparency(trans);
      }
    };

    m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);

    m_RendBrightnessSliderChangeListener = new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        // Example: slider value 100 gives level 1600, sent to setRendBrightness, and the label
        // shows 16 × 255 − 1600 = 2480.
        int rendLevel = 16 * m_RendBrightnessSlider.getValue();
        m_RendBrightnessLabel.setText(java.lang.Integer.toString(16 * m_RendBrightnessSlider.getMaximum() - rendLevel));
        setRendBrightness(rendLevel);
      }
    };

    m_RendBrightnessSlider.addChangeListener(m_RendBrightnessSliderChangeListener);

    m_RendContrastSliderChangeListener = new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        // Same scaling as brightness: value 200 gives window 3200 and a label of 4080 − 3200 =
        // 880.
        int rendWindow = 16 * m_RendContrastSlider.getValue();
        m_RendContrastLabel.setText(java.lang.Integer.toString(16 * m_RendContrastSlider.getMaximum() - rendWindow));
        setRendContrast(rendWindow);
      }
    };

    m_RendContrastSlider.addChangeListener(m_RendContrastSliderChangeListener);


    m_VolumeTransparencySliderChangeListener = new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent e)
      {

        // Example: 40 becomes 0.4 for the renderer, and the label shows "40%".
        int transparency = m_VolumeTransparencySlider.getValue();
        m_VolumeTransparencyLabel.setText(java.lang.Integer.toString(transparency) + "%");

        // "Global Volume Transparency" was changed in the UI so we simply forward this to the renderer
        m_RendererPanel.updateVolumeTransparency((float) (transparency / 100.0));

        // When the transparency is set to 0%, annotation overlay is turned off, otherwise on
        if (transparency <= 0)
        {
          if (m_RendAnnoOverlayButton.isSelected())
          {
            m_RendAnnoOverlayButton.doClick();
          }
        }
        else
        {
          if (!m_RendAnnoOverlayButton.isSelected())
          {
            m_RendAnnoOverlayButton.doClick();
          }
        }

      }
    };

    m_VolumeTransparencySlider.addChangeListener(m_VolumeTransparencySliderChangeListener);

    // Optionally initialise the controls from the current rendering values
    if (updateRendValues)
    {
      // Called only after every listener is attached, so slider changes these calls make also
      // reach the listeners.
      updateRendValues();
      updateRendSliderValues();
    }
    // Extra buttons from getAdditionalRendButtons are added to the shared button row.
    JPanel rendButtonPanel = createRendButtonPanel(getAdditionalRendButtons());
    rendButtonPanel.setOpaque(false);
    rendButtonPanel.setAlignmentX(Box.CENTER_ALIGNMENT);
    JPanel rendcontrols = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    rendcontrols.setAlignmentX(Box.CENTER_ALIGNMENT);
    rendcontrols.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
    rendcontrols.setOpaque(false);
    // Final vertical order: gap, opacity sliders, basic controls and transparency sliders, gap,
    // buttons.
    rendcontrols.add(Box.createVerticalStrut(8));
    rendcontrols.add(m_RendMultiOpacityPanel);
    rendcontrols.add(panel);
    rendcontrols.add(Box.createVerticalStrut(8));
    rendcontrols.add(rendButtonPanel);
    return rendcontrols;
  }

  /**
   * Sets the rendering threshold for the item selected in the rendering settings combo
   * (hard tissue, soft tissue or panoramics).
   *
   * @param val
   *          The new value
   */
  public void setRendThreshold(int val)
  {
    // Returns without effect until the renderer panel and the settings combo exist.
    if (m_RendererPanel == null || m_RendSettingsSelectionCombo == null)
    {
      return;
    }
    String key = "";
    String item = (String) m_RendSettingsSelectionCombo.getSelectedItem();
    // Hard tissue stores the value in the image controller at index 0 before telling the renderer,
    // so both hold the same threshold.
    if (item.equals(REND_HARD_TISSUE))
    {
      m_ImageController.setRendThreshold(0, val);
      m_RendererPanel.setThreshold(val, true);
    }
    else if (item.equals(REND_SOFT_TISSUE))
    {
      // Set the soft tissue threshold
      m_ImageController.getSoftTissueOverlay(0).setThreshold(val);

      // And update the renderer with the new threshold
      if (m_RendererPanel != null)
      {
        // The soft tissue overlay object at index 0 is changed first and then passed to the
        // renderer as a whole.
        m_RendererPanel.updateSoftTissueOverlay(m_ImageController.getSoftTissueOverlay(0), true);
      }
    }
    else
    {
      SliceViewOptions opts = null;
      // Any other item is treated as a panoramic, keyed by this UI's key through Constant3D.
      key = Constant3D.getPanoramicOfThisModule(getUIKey());
      if (item.equals("All Panoramics"))
      {
        // "All Panoramics" applies the value to every panoramic for this key at the visible panel
        // positions; any other item adjusts only the named panoramic.
        m_Controller.adjustPanoramaRend(key, 51, val, getVisiblePanelPositions(key));
      }
      else
      {
        adjustRendOfSelectedPanorama(item, 51, val);
      }
    }
  }

}
