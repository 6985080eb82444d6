/*
 * Builds the general tab of the user settings dialog. Each user change becomes both a live
 * controller update and a stored local setting. Construction runs createGUI, which lays out a
 * column of default measurement-object colors, two checkbox settings, and window, level and
 * sharpen sliders. The superclass calls back into elementColorChanged, elementCheckboxSelected and
 * sliderValueChanged, and each of these dispatches on the element or slider id. Initial values
 * come from the owning dialog through getLocalSettingsValue and its default getters. Changes go
 * back through setLocalSettingValue under the same keys.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

import belsatec.res.img.ResImg;
import belsatec.ui.IComponentValueReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import torrotor.res.ResImg3D;
import torrotor.ui.IconSlider;
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

import ralradex.tools.RxLogWriter;

public class UserSettingsGeneral extends ObjectSelectionGroup implements IComponentValueReceiver {
   
    /**
     * Two id spaces share the callbacks. Color rows use ids 0 to 11 and hide their checkboxes, so
     * they only reach elementColorChanged. The settings rows use ids 1 and 2 and hide their color
     * buttons, so they only reach elementCheckboxSelected.
     */
    private static final int ID_LABEL_MANUALLY = 1;
    private static final int ID_AUTO_APPLY_SUPERPAN = 2;

    /** The tabbed pane one tab*/
    protected JPanel m_TabPanel;
    
    /**
     * Receives new default colors and the manual label placement mode at the moment each one
     * changes.
     */
    private ActionController m_Controller;
    
    /**
     * The owning dialog supplies stored values, default window, level and sharpen, and the
     * sliders, and it receives every setLocalSettingValue write; it must be assigned before
     * createGUI runs.
     */
    private UserSettingsDlg m_UserSettingsDlg;
    /** used to set the window and level to a similar scale */
    private final int SLIDER_SCALE = 16;
    private IconSlider m_WindowSlider;
    private IconSlider m_LevelSlider;

    /**
     * Color rows in id order, so the index in this vector equals the element id;
     * elementColorChanged relies on this when it recolors entries 1 and 2.
     */
    private Vector<ObjectSelectionElement> m_Elements;
    
    /** manual label placement checkbox element */
    private ObjectSelectionElement m_ManualLabelPlacementElement;
    
    /**
     * Constructor
     * @param userSettingsDlg
     * @param frameParent
     * @param controller
     */
    public UserSettingsGeneral(UserSettingsDlg userSettingsDlg, Frame frameParent, ActionController controller) {
        super(frameParent, 260, null);
        m_UserSettingsDlg = userSettingsDlg;
        m_Controller = controller;
        // Runs only after the dialog and controller are stored, because building the color rows
        // and sliders reads defaults from the dialog.
        createGUI();
    }
    
    @Override
    public JDialog getJDialogOwner() {
        return m_UserSettingsDlg;
    }
    
    @Override
    public Color getColumnBackgroudColor() {
        return UIManager.getColor("Panel.background");
    }

    protected int getHelpCode() {
        return 0;
    }

    public void createGUI() {

        m_TabPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // default colors
        JPanel general = createColorSelection();
        general.setBorder(BorderFactory.createTitledBorder(ResImg.L_DEFAULT_COLORS));
        general.setAlignmentX(JPanel.LEFT_ALIGNMENT);

        JPanel settings = createSettingsPanel();
        
        // The left column stacks the color list above the settings checkboxes; the right column
        // holds the sliders at a fixed 300 by 140.
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        basePanel.add(general);
        basePanel.add(settings);
        
        // window / contrast level / sharpen sliders
        JPanel imageAdjustPanel = createImageAdjustPanel();
        imageAdjustPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMAGE_ADJUSTMENTS));
        LayoutTools.setComponentSize(imageAdjustPanel, 300, 140);

        // add to panel
        m_TabPanel.add(basePanel);
        m_TabPanel.add(imageAdjustPanel);
    }

    public JPanel getPanel() {
        return m_TabPanel;
    }
    
    /**
     * Checkbox row whose state elementCheckboxSelected stores under key 516.
     */
    private ObjectSelectionElement m_ApplySuperPanToNewImages;
    
    /**
     * Settings panel
     *  
     * @return panel with the settings checkboxes
     */
    private JPanel createSettingsPanel() {
        // Both checkbox rows hide their color buttons and put the checkbox first; their ids are
        // the ones elementCheckboxSelected tests.
        m_ManualLabelPlacementElement = new ObjectSelectionElement(this, m_MaxWidth);
        m_ManualLabelPlacementElement.showColorButton(false);
        m_ManualLabelPlacementElement.setCheckBoxFirst(true);
        m_ManualLabelPlacementElement.allowPanelSelecting(false);
        m_ManualLabelPlacementElement.createBasicElementPanel(ID_LABEL_MANUALLY, ResImg.L_PLACE_MEASUREMENT_LABEL_MANUALLY, Color.BLACK);
        
        m_ApplySuperPanToNewImages = new ObjectSelectionElement(this, m_MaxWidth);
        m_ApplySuperPanToNewImages.showColorButton(false);
        m_ApplySuperPanToNewImages.setCheckBoxFirst(true);
        m_ApplySuperPanToNewImages.allowPanelSelecting(false);
        m_ApplySuperPanToNewImages.createBasicElementPanel(ID_AUTO_APPLY_SUPERPAN, ResImg.L_APPLY_SUPERPAN_TO_NEW_IMAGES, Color.BLACK);
        
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        basePanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_SETTINGS));
        basePanel.add(m_ManualLabelPlacementElement.getBasePanel());
        basePanel.add(m_ApplySuperPanToNewImages.getBasePanel());
        basePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        basePanel.add(Box.createVerticalGlue());
        return basePanel;
    }
    
    /**
     * Only the value 1 selects a checkbox; 0 and any other value clear it. Both elements are
     * created in createGUI, so this must be called after construction.
     */
    public void setSettingsValues(int labelsManually, int applySuperPan) {
        m_ManualLabelPlacementElement.setSelected(labelsManually == 1);
        m_ApplySuperPanToNewImages.setSelected(applySuperPan == 1);
    }
    
    /**
     * Creates the panel for adjusting the image
     * @return panel
     */
    private JPanel createImageAdjustPanel() {

        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
        // Slider labels are shown as whole numbers with no scaling.
        DecimalFormat nf = new DecimalFormat("0");
        nf.setMultiplier(1);
        int value = 0;
        ImageIcon icon = ResImg.loadIcon("d_contrast.png");
        
        // Positions are stored values divided by SLIDER_SCALE with integer division, so a stored
        // window of 1000 opens at position 62.
        value = m_UserSettingsDlg.getDefaultWindow() / SLIDER_SCALE;
        JPanel wpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        wpanel.add(Box.createHorizontalStrut(20));
        // Both sliders span positions 0 to 511, which maps back to stored values 0 to 8176 after
        // multiplying by 16.
        m_WindowSlider = m_UserSettingsDlg.createSlider(this, SLIDER_SCALE, icon, value, 
                0, 64 * 8 - 1, nf, 1.00, false);
        wpanel.add(m_WindowSlider.getPanel());
        LayoutTools.setComponentSize(wpanel, 270, 24);
        basePanel.add(wpanel);
        basePanel.add(Box.createVerticalStrut(8));
        
        value = m_UserSettingsDlg.getDefaultLevel() / SLIDER_SCALE;
        icon = ResImg.loadIcon("d_brightness.png");
        JPanel bpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        bpanel.add(Box.createHorizontalStrut(20));
        m_LevelSlider = m_UserSettingsDlg.createSlider(this, SLIDER_SCALE + 1, icon, value, 
                0, 64 * 8 - 1, nf, 1.00, false);
        bpanel.add(m_LevelSlider.getPanel());
        LayoutTools.setComponentSize(bpanel, 270, 24);
        basePanel.add(bpanel);
        basePanel.add(Box.createVerticalStrut(8));
        
        // this is a reverted scale, so set the labels and inverted
        m_WindowSlider.setInverted(true);
        m_LevelSlider.setInverted(true);
        // Runs after both sliders exist and are inverted. Besides setting labels, these calls
        // write the rounded values back to the dialog, so a stored window of 1000 becomes 992 (62
        // times 16) as soon as the tab is built.
        updateWindowLabel();
        updateLevelLabel();
        
        value = m_UserSettingsDlg.getDefaultSharpen();
        icon = ResImg.loadIcon("d_transparency.png");
        // Sharpen is not scaled: the slider runs from -10 to 10 and its position is the stored
        // value.
        JPanel spanel = m_UserSettingsDlg.createSliderPanel(this, SLIDER_SCALE + 2, icon, value, -10, 10, nf, 1.00, true);
        LayoutTools.setComponentSize(spanel, 270, 24);
        basePanel.add(spanel);
        
        basePanel.add(Box.createVerticalStrut(8));
        
        return basePanel;
    }
    
    /**
     * Create the default color selection
     * @return
     */
    private JPanel createColorSelection() {
        
        // Red goes with every key read below except the implant row, which passes blue instead.
        int red = Color.RED.getRGB();
        
        m_Elements = new Vector<ObjectSelectionElement>();
        
        // Each row hides its checkbox, reads its color under a fixed key and takes the next id.
        // These keys must match those written in elementColorChanged; ids 6 and 7 use 527 and 526,
        // and ids 8 and 9 use 529 and 528.
        ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        Color color = new Color(m_UserSettingsDlg.getLocalSettingsValue(520, red));
        element.createBasicElementPanel(0, ResImg.L_LENGTH, color);
        m_Elements.add(element);
        
        element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        color = new Color(m_UserSettingsDlg.getLocalSettingsValue(522, red));
        element.createBasicElementPanel(1, ResImg.L_HORIZONTAL_LENGTH, color);
        m_Elements.add(element);

        element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        color = new Color(m_UserSettingsDlg.getLocalSettingsValue(521, red));
        element.createBasicElementPanel(2, ResImg.L_VERTICAL_LENGTH, color);
        m_Elements.add(element);

        element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        color = new Color(m_UserSettingsDlg.getLocalSettingsValue(523, red));
        element.createBasicElementPanel(3, ResImg3D.L_ANGLE, color);
        m_Elements.add(element);

        element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        color = new Color(m_UserSettingsDlg.getLocalSettingsValue(524, red));
        element.createBasicElementPanel(4, ResImg.L_TEXT, color);
        m_Elements.add(element);

        element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        color = new Color(m_UserSettingsDlg.getLocalSettingsValue(525, red));
        element.createBasicElementPanel(5, ResImg.L_ARROW, color);
        m_Elements.add(element);

        element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        color = new Color(m_UserSettingsDlg.getLocalSettingsValue(527, red));
        element.createBasicElementPanel(6, ResImg.L_SQUARE, color);
        m_Elements.add(element);

        element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        color = new Color(m_UserSettingsDlg.getLocalSettingsValue(526, red));
        element.createBasicElementPanel(7, ResImg.L_ELLIPSE, color);
        m_Elements.add(element);

        element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        color = new Color(m_UserSettingsDlg.getLocalSettingsValue(529, red));
        element.createBasicElementPanel(8, ResImg.L_CUBE, color);
        m_Elements.add(element);

        element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        color = new Color(m_UserSettingsDlg.getLocalSettingsValue(528, red));
        element.createBasicElementPanel(9, ResImg.L_ELLIPSOID, color);
        m_Elements.add(element);

        element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        color = new Color(m_UserSettingsDlg.getLocalSettingsValue(511, red));
        element.createBasicElementPanel(10, ResImg3D.L_NERVE, color);
        m_Elements.add(element);

        element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        color = new Color(m_UserSettingsDlg.getLocalSettingsValue(512, Color.BLUE.getRGB()));
        element.createBasicElementPanel(11, ResImg.L_IMPLANT, color);
        m_Elements.add(element);

        // Panel selecting is turned off on every color row, as it is on the checkbox rows.
        for (ObjectSelectionElement obe : m_Elements) {
            obe.allowPanelSelecting(false);
        }
        
        // All rows go into a single group under the empty key, which is in place before
        // updateElements and getElementPanel run.
        m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
        m_ElementGroups.put("", m_Elements);

        updateElements(false, false);

        return getElementPanel();
    }
    
    /**
     * sets the new value to the setting group
     */
    @Override
    protected void elementColorChanged(int elementId, Color newColor, int objectType) {
        // Each id maps to one controller update and one write under the key that
        // createColorSelection read for that row.
        switch (elementId) {
        case 0:
            // The general length color also overwrites the horizontal and vertical length rows and
            // their stored keys; changing row 1 or 2 afterwards affects only that row.
            m_Controller.setDefaultColor(newColor, 3);
            // set color according to settings
            m_Elements.get(1).setElementColor(newColor);
            m_Elements.get(2).setElementColor(newColor);
            // set the local settings also for horizontal and vertical distance
            m_UserSettingsDlg.setLocalSettingValue(520, newColor.getRGB());
            m_UserSettingsDlg.setLocalSettingValue(522, newColor.getRGB());
            m_UserSettingsDlg.setLocalSettingValue(521, newColor.getRGB());
            break;
        case 1:
            m_Controller.setDefaultHorizontalLengthColor(newColor);
            m_UserSettingsDlg.setLocalSettingValue(522, newColor.getRGB());
            break;
        case 2:
            m_Controller.setDefaultVerticalLengthColor(newColor);
            m_UserSettingsDlg.setLocalSettingValue(521, newColor.getRGB());
            break;
        case 3:
            m_Controller.setDefaultColor(newColor, 4);
            m_UserSettingsDlg.setLocalSettingValue(523, newColor.getRGB());
            break;
        case 4:
            m_Controller.setDefaultColor(newColor, 5);
            m_UserSettingsDlg.setLocalSettingValue(524, newColor.getRGB());
            break;
        case 5:
            m_Controller.setDefaultColor(newColor, 6);
            m_UserSettingsDlg.setLocalSettingValue(525, newColor.getRGB());
            break;
        case 6:
            m_Controller.setDefaultColor(newColor, 7);
            m_UserSettingsDlg.setLocalSettingValue(527, newColor.getRGB());
            break;
        case 7:
            m_Controller.setDefaultColor(newColor, 8);
            m_UserSettingsDlg.setLocalSettingValue(526, newColor.getRGB());
            break;
        case 8:
            m_Controller.setDefaultColor(newColor, 9);
            m_UserSettingsDlg.setLocalSettingValue(529, newColor.getRGB());
            break;
        case 9:
            m_Controller.setDefaultColor(newColor, 10);
            m_UserSettingsDlg.setLocalSettingValue(528, newColor.getRGB());
            break;
        case 10:
            m_Controller.setDefaultNerveColor(newColor);
            m_UserSettingsDlg.setLocalSettingValue(511, newColor.getRGB());
            break;
        case 11:
            m_Controller.setDefaultImplantColor(newColor);
            m_UserSettingsDlg.setLocalSettingValue(512, newColor.getRGB());
            break;
        }
    }
    
    @Override
    protected void elementSelected(int elementId) {
    }
    
    @Override
    public void sliderValueChanged(int sliderId, int value, boolean adjusting, String moduleKey) {

        // Window and level are stored on every change, including while dragging, as position times
        // 16, so position 62 stores 992; each change also refreshes the slider's label.
        if (sliderId == SLIDER_SCALE) {
            updateWindowLabel();
            m_UserSettingsDlg.setLocalSettingValue(381, value * SLIDER_SCALE);
        } else if (sliderId == SLIDER_SCALE + 1) {
            updateLevelLabel();
            m_UserSettingsDlg.setLocalSettingValue(382, value * SLIDER_SCALE);
        }  else if (sliderId == SLIDER_SCALE + 2) {
            m_UserSettingsDlg.setSharpen(value);
            if (!adjusting) {
                m_UserSettingsDlg.setLocalSettingValue(383, value);
            }
        } 
    }    

    /**
     * The label shows the inverse value relative to mid gray. Position 100 gives window 1600, 8176
     * minus 1600 is 6576, and subtracting 4096 labels it 2480; position 0 labels 4080 and position
     * 511 labels -4096. The window also becomes the dialog default.
     */
    protected int updateWindowLabel() {
        int window = SLIDER_SCALE * m_WindowSlider.getSliderValue();
        int level = 8176 - window;
        m_WindowSlider.setLabelValue(level - (64 * 64)); // level 0 = gray = pos 64*64
        m_UserSettingsDlg.setDefaultWindow(window);
        return window;
    }
    
    /**
     * Same mapping for level: position 256 stores 4096, and 8176 minus 4096, less 4096, labels it
     * -16.
     */
    protected int updateLevelLabel() {
        int level = SLIDER_SCALE * m_LevelSlider.getSliderValue();
        int window = 8176 - level;
        m_LevelSlider.setLabelValue(window - (64 * 64)); // level 0 = gray = pos 64*64
        m_UserSettingsDlg.setDefaultLevel(level);
        return level;
    }
    
    @Override
    protected void colorOfSelectedChanged(Color newColor) {
    }
    
    @Override
    protected void elementCheckboxSelected(int elementId, boolean selected) {
        // Stores 1 or 0 under key 515 and switches the controller's label placement mode at once;
        // the SuperPan choice below is only stored, with no controller call.
        if (elementId == ID_LABEL_MANUALLY) {
            m_UserSettingsDlg.setLocalSettingValue(515, selected ? 1 : 0);
            
            m_Controller.setManualLabelPlacementMode(selected);
            RxLogWriter.LOG.debug("label manually selected " + selected);
        } else if (elementId == ID_AUTO_APPLY_SUPERPAN) {
            m_UserSettingsDlg.setLocalSettingValue(516, selected ? 1 : 0);
            
            RxLogWriter.LOG.debug("apply SuperPan to new images " + selected);
        }
    }
    
    @Override
    protected void createToolPanels() {
    }
}
