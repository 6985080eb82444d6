/*
 * Abstract Swing panel base for the 3D image views. It holds the split panes, an optional renderer
 * panel and the window, level and sharpen sliders, and it sends user actions to the
 * ActionController, tagged with the subclass's getUIKey(). Subclasses supply view setup through
 * the abstract methods. The public slider setters move a slider without firing its listener. The
 * default-value helpers read a per-module default from ImageController, scale it by 0.1 and pass
 * it to the controller for that module key.
 */
package torrotor.ui;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeListener;
import belsatec.ui.IColorReceiver;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.RxDialog;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.renderer.RendererPanelRT;

import vallanix.tools.LoginDialog;
import sellemex.types.CView3d;
import sellemex.types_3d.Constant3D;

public abstract class AbstractUI extends JPanel implements ActionModeChangeListener, ImageChangeListener, IColorReceiver {

    protected RendererPanelRT m_RendererPanel;
    protected boolean m_RendereringEnabled;

    protected JSplitPane m_CenterPanel;
    protected JSplitPane m_UpperPanel;
    protected JSplitPane m_LowerPanel;
    protected PanelFiFo m_PanelFiFo;

    /**
     * Level and window sliders run from 0 to 511 and start at 0. The sharpen slider below runs
     * from -10 to 10.
     */
    protected final JSlider m_LevelSlider = new JSlider(0, 0, 511, 0);
    protected final JSlider m_WindowSlider = new JSlider(0, 0, 511, 0);
    protected final JSlider m_SharpenSlider = new JSlider(0, -10, 10, 0);
    protected final JLabel m_LevelLabel = new JLabel("4095");
    protected final JLabel m_WindowLabel = new JLabel("4095");
    protected final JLabel m_SharpenLabel = new JLabel("0");

    protected RxDialog m_CleanModeDialog;
    protected JToggleButton m_CleanModeButton;
    protected JToggleButton m_UserSettingsDlgButton;
    protected JToggleButton m_EditCubeButton;

    protected Frame m_DialogOwner;

    public ImageController m_ImageController;
    public ActionController m_Controller;
    public Img3DModule m_Img3DModule;
    protected CubeOrientation[] m_Orientations;
    protected ChangeListener m_WindowSliderChangeListener;
    protected ChangeListener m_LevelSliderChangeListener;
    protected ChangeListener m_SharpenSliderChangeListener;
    protected int m_MinCenterLocation;
    protected int m_MaxCenterLocation;
    protected int m_MinUpperLocation;
    protected int m_MaxUpperLocation;
    protected int m_MinLowerLocation;
    protected int m_MaxLowerLocation;
    protected UserSettingsDlg m_UserSettingsDlg;

    /**
     * Used only in setDefaultCrossSecWidthValues, where TMJ widths are divided by it.
     */
    protected double m_PixelSize = 0.16;

    public void onToggleOverlay(boolean isShown) {
        m_Controller.showOverlay(getUIKey(), isShown);
    }

    /**
     * The button state is synced first, then the controller is told, with a fixed 0 as the last
     * argument. Only after that are the other exclusive buttons cleared, so the edit-cube button
     * stays selected.
     */
    protected void onCubeEditMode(boolean isCubeEdit){
        m_EditCubeButton.setSelected(isCubeEdit);
        m_Controller.setCubeEditMode(getUIKey(), isCubeEdit, 0);
        unselectOtherExclusiveButtons(m_EditCubeButton);
    }

    /**
     * The event source must be a JToggleButton. When it is selected, the dialog is fetched from
     * the module again, given this UI's button, centred on this panel, set to this UI's tab and
     * shown. When it is deselected, the dialog kept from the last selection is hidden.
     */
    protected void onUserSettingsDialog(ActionEvent event){
        final JToggleButton source = (JToggleButton) event.getSource();
        if (source.isSelected()){
            m_UserSettingsDlg = m_Img3DModule.getUserSettingsDialog();
            m_UserSettingsDlg.addSourceButton(m_UserSettingsDlgButton);
            LoginDialog.centerOnComponent(this, m_UserSettingsDlg);
            m_UserSettingsDlg.setTabSelected(getUIKey());
            m_UserSettingsDlg.setVisible(true);
        } else {
            m_UserSettingsDlg.setVisible(false);
        }
    }
    
    public abstract void setView(final int index, final CView3d view, final boolean firstFlag, final boolean secondFlag);

    public abstract void updateViews();

    public abstract void resetView();

    protected abstract void setImageVisible();

    public abstract void setDefaultEditState();

    public void closeAllPanels() {
        m_PanelFiFo.closeAll();
    }

    public void openDefaultPanels() {
    }

    /**
     * If a clean-mode dialog exists, its button is clicked, which runs that button's action
     * listeners. The method always returns true.
     */
    public boolean canChangeModule() {
        if (m_CleanModeDialog != null) {
            m_CleanModeButton.doClick();
        }
        return true;
    }

    public void setSizes() {
    }

    public Frame getDialogOwner() {
        return m_DialogOwner;
    }

    /**
     * The largest divider position is the pane height minus the divider size. For example, a
     * height of 600 with a divider of 8 gives 592.
     */
    public int getMaxCenterLocation() {
        return  m_CenterPanel.getHeight() - m_CenterPanel.getDividerSize();

    }

    public int getMaxUpperLocation() {
        return m_UpperPanel.getWidth() - m_UpperPanel.getDividerSize();

    }

    public int getMaxLowerLocation(){
        return m_LowerPanel.getWidth() - m_LowerPanel.getDividerSize();
    }

    /**
     * Bounds are recomputed only once the centre pane has height and the upper pane has width,
     * that is, after layout. Lower bounds also need rendering enabled and a lower pane with width.
     * In every other case the earlier values stay as they were.
     */
    protected void setDividerLocations() {
        if ((m_CenterPanel.getHeight() > 0) && (m_UpperPanel.getWidth() > 0)) {
            m_MinCenterLocation = 0;
            m_MaxCenterLocation = m_CenterPanel.getHeight() - m_CenterPanel.getDividerSize();
            m_MinUpperLocation = 0;
            m_MaxUpperLocation = m_UpperPanel.getWidth() - m_UpperPanel.getDividerSize();

            if (m_RendereringEnabled && m_LowerPanel.getWidth() > 0) {
                m_MinLowerLocation = 0;
                m_MaxLowerLocation = m_LowerPanel.getWidth() - m_LowerPanel.getDividerSize();
            }
        }
    }

    /**
     * Nothing happens if the value is unchanged. The listener is detached while the value and
     * label change, so a value set from code does not come back as a user edit. setLevel and
     * setSharpen below follow the same pattern.
     */
    public void setWindow(final int window) {
        if (m_WindowSlider.getValue() != window) {
            m_WindowSlider.removeChangeListener(m_WindowSliderChangeListener);
            m_WindowSlider.setValue(window);
            updateWindowLabel();
            m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);
        }
    }

    public void setLevel(final int level) {
        if (m_LevelSlider.getValue() != level) {
            m_LevelSlider.removeChangeListener(m_LevelSliderChangeListener);
            m_LevelSlider.setValue(level);
            updateLevelLabel();
            m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);
        }
    }

    public void setSharpen(final int sharpenValue) {
        if (m_SharpenSlider.getValue() != sharpenValue) {
            m_SharpenSlider.removeChangeListener(m_SharpenSliderChangeListener);
            m_SharpenSlider.setValue(sharpenValue);
            updateSharpenLabel();
            m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
        }
    }

    /**
     * The return value is 16 times the slider position, and the label shows 16 × max − that value
     * − 4096. For example, with max 511 and position 100, val is 1600 and the label reads 8176 −
     * 1600 − 4096 = 2480.
     */
    protected int updateWindowLabel() {
        final int val = 16 * m_WindowSlider.getValue();
        m_WindowLabel.setText(Integer.toString(16 * m_WindowSlider.getMaximum() - val - 4096));

        return val;
    }

    protected int updateLevelLabel() {
        // Same mapping as the window label. At position 0 with max 511, the label shows 4080 and
        // the method returns 0.
        final int val = 16 * m_LevelSlider.getValue();
        m_LevelLabel.setText(Integer.toString(16 * m_LevelSlider.getMaximum() - val - 4096));

        return val;
    }

    /**
     * Sharpen is shown and returned unscaled.
     */
    protected int updateSharpenLabel() {
        final int val = m_SharpenSlider.getValue();
        m_SharpenLabel.setText(Integer.toString(val));
        return val;
    }


    protected void setDefaultThicknessValues(String module){
        // The stored default is scaled by 0.1, so a default of 30 is sent as 3.0. The false flag
        // is passed unchanged to adjustThickness.
        final double defaultValue = 0.1 * m_ImageController.getDefaultThicknessValue(module);
        m_Controller.adjustThickness(defaultValue, false, module);
    }

    protected void setDefaultDistanceValues(String module){
        final double defaultValue = 0.1 * m_ImageController.getDefaultDistanceValue(module);
        m_Controller.adjustDistance(defaultValue, false, module);
    }

    /**
     * For TMJ module keys, the width is divided further by m_PixelSize. For example, a default of
     * 40 gives 4.0 / 0.16 = 25.0. Other modules get 4.0.
     */
    protected void setDefaultCrossSecWidthValues(String module){
        double defaultValue = 0.1 * m_ImageController.getDefaultWidthValue(module);
        if (Constant3D.keyOfTMJ(module)){
            defaultValue = defaultValue / m_PixelSize;
        }
        m_Controller.adjustSectionWidth(module, defaultValue, false);
    }

    protected void setDefaultGridSize(String module){
        // Assumes the returned array has at least two entries: element 0 and element 1 become the
        // two grid dimensions.
        final int [] defaultValues = m_ImageController.getDefaultGridSize(module);
        m_Controller.setGridSize(defaultValues[0], defaultValues[1], module);
    }

    public int[] getLookupTable() {
        return m_ImageController.getRGBLookupTable();
    }

    public Frame getMainFrame() {
        return m_Img3DModule.getAppFrame();
    }

    /**
     * Returns the first orientation. This fails if m_Orientations is null or empty.
     */
    public CubeOrientation getOrientation() {
        return m_Orientations[0];
    }

    public CubeOrientation[] getOrientations() {
        return m_Orientations;
    }

    /**
     * Without a renderer panel, the UI is reported as not busy.
     */
    public boolean isBusy() {
        if (m_RendererPanel != null) {
            return m_RendererPanel.isBusy();
        }
        return false;
    }

    /**
     * Does nothing when there is no renderer panel.
     */
    public void setRendSmoothing(final boolean smothing) {
        if (m_RendererPanel == null) {
            return;
        }

        m_RendererPanel.setSmoothing(smothing);
    }

    /**
     * Unlike the setter, this requires m_RendererPanel to be set.
     */
    public boolean getRendSmoothing() {
        return m_RendererPanel.getSmoothing();
    }

    /**
     * The lookup table is rebuilt from the controller's current window and level values. The
     * sliders and labels are not touched.
     */
    public void refreshLookupTable() {
        final int window = m_ImageController.getWindowValue();
        final int level = m_ImageController.getLevelValue();
        m_ImageController.updateLookupTable(window, level);
    }

}
