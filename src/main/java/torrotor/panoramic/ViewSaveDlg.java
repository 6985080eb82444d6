/*
 * A modal dialog lets the user pick which slice views to save or print, shows each view as a
 * clickable thumbnail, and renders the chosen views into output images. Callers construct it, set
 * the controller and data parameters, register panel groups with addPanelGroup and call
 * setupDialog before showing it. After OK they call getPrintableImages and then read
 * getPrintablePanelInfos. Each group is an OrientationInfo that owns its panels, thumbnail
 * buttons, range and division controls and its offset in the combined canvas, and
 * setupOrientations computes those offsets and the canvas size in m_TotalW and m_TotalH. The
 * rendering option flags are instance fields that the inner class reads, so they must be set
 * before any size is measured.
 */
package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.vecmath.Point3d;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import renvitec.ui.ImgPrintEditor;

import torrotor.implant.AxialPlanPanel;
import torrotor.implant.PanoramicPlanPanel;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.types_3d.Constant3D;

public class ViewSaveDlg extends RxDialog {
    /**
     * Holds the thumbnail area. createGUI replaces this instance with a horizontal box panel, and
     * setupDialog later switches it to a BorderLayout holding the first and second part panels.
     */
    JPanel    m_BasePanel        = new JPanel();

    /**
     * Created by setupOrientations according to how many groups exist and where they go. A part
     * panel stays null when no group lands in it, which is why setupDialog checks both panels for
     * null before adding them.
     */
    JPanel    m_FirstPanel       = null;
    JPanel    m_SecondPanel      = null;
    /**
     * Table of per-group range and division controls. Each OrientationInfo constructor appends one
     * entry to several of the column panels below, so the table grows by one row per accepted
     * group.
     */
    JPanel    m_DivisionPanel;
    JPanel    m_OptionsPanel;
    JPanel    m_MultiPanel;

    /**
     * Set by addPanelGroup as soon as any non-renderer group is added. setupDialog hides the
     * multipanel division section when it is still false, because renderer groups have no slice
     * range to divide.
     */
    private boolean m_MultipanelPossible = false;
    /**
     * When true, lower groups with fewer panels than rows are rejected just like upper groups.
     * setDefaultOptions overwrites it, so its effect depends on being set before addPanelGroup
     * runs.
     */
    private boolean m_rowCntCheckOnLower = true;

    /**
     * Mode radio buttons of the multipanel section. m_SpecifyRange drives range rendering
     * throughout, while m_CreateStacks is turned into a range selection with a 1×1 grid by onOK.
     */
    JRadioButton m_SpecifyRange;
    JRadioButton m_CreateStacks;

    /**
     * Column panels of the division table. C2 holds the per-group check boxes, C3 the range
     * fields, C4 the division combos, C5 the row fields, C6 the column fields and C7 the size
     * labels. C6 is added to the table before C5, so columns are shown to the left of rows.
     */
    JPanel    m_DivisionPanelC1;
    JPanel    m_DivisionPanelC2;
    JPanel    m_DivisionPanelC3;
    JPanel    m_DivisionPanelC4;
    JPanel    m_DivisionPanelC5;
    JPanel    m_DivisionPanelC6;
    JPanel    m_DivisionPanelC7;

    JPanel    m_LowerPanel       = new JPanel();

    JPanel    m_UpperPanel       = new JPanel();

    protected Vector<JToggleButton>  m_UpperButtons    = new Vector<>();
    protected Vector<JToggleButton>  m_LowerButtons    = new Vector<>();

    IPrintablePanel  m_UpperRightPanel;
    IPrintablePanel  m_UpperLeftPanel;

    /**
     * Groups registered by addPanelGroup. getPrintableImages replaces each vector with one holding
     * only groups that still have a selection, and onCancel clears them.
     */
    Vector<OrientationInfo>          m_UpperPanels     = new Vector<>();
    Vector<OrientationInfo>          m_LowerPanels     = new Vector<>();
    Hashtable<OrientationInfo, JToggleButton[]> m_Buttons         = new Hashtable<>();

    /**
     * Pixel size of the combined canvas as computed by setupOrientations. setupDialog uses it to
     * scale thumbnails, and getPrintableImages allocates the single output image from it plus
     * BORDER.
     */
    int m_TotalW = 0;
    int m_TotalH = 0;

    IPrintablePanel[] m_LowPanels;

    AffineTransform  m_Transform    = new AffineTransform();

    /**
     * Target size of the longest side of the thumbnail area. For example, with a 1600×800 canvas
     * the thumbnail scale is 400 / 1600 = 0.25.
     */
    int m_DlgWidth = 400;

    //--------------------------------------------------------------------------------
    protected int    m_UpperGroups  = 0;
    protected int    m_LowerGroups  = 0;

    protected int    m_LowerRows    = 0;
    protected int    m_LowerCols    = 1;

    /**
     * Set by setDataParameters. m_PixelSize converts pixels to millimetres for the size labels and
     * the scale bars, and m_DataDim is the length that scaled renderer images get on their longest
     * side.
     */
    protected double m_PixelSize;
    protected int    m_DataDim;

    /**
     * Gap in pixels added after every cell and around every image. With the 200% option the gap
     * between cells doubles and the first cell starts at 3 × 6 / 2 = 9 pixels.
     */
    protected static int BORDER     = 6;

    private boolean m_PrintDialog;
    private boolean m_ShowColorOption;
    /**
     * Rendering options copied from the controls by getPrintableImages and read by
     * OrientationInfo's size and paint code.
     */
    private boolean m_ScaleOption;
    private boolean m_FontsOption;
    private boolean m_ScaleWithVoxelSize;
    private RxTextField m_FontSizeTextField;
    /**
     * Read by thumbnail generation and by the size queries. setDefaultOptions sets it from the
     * saved defaults, and getPrintableImages recomputes it from the As-shown radio button.
     */
    private boolean m_WysiwygOption = false;

    private boolean m_IsDicom                       = false;
    private boolean m_DicomFullEnabled              = false;

    private ActionController m_Controller;

    private boolean m_IsSurfaceScanSnapshot         = false;

    /**
     * Set to true only when the send-to-storage button closes the dialog. Callers read it after
     * the dialog returns.
     */
    public boolean  m_Storage                       = false;

    /**
     * Set by the OrientationInfo constructor when a group of panel type 8 (CP) or 7 (CA) is added.
     * They decide whether the reference check box is shown next to OK and whether reference images
     * are counted and rendered.
     */
    private boolean m_PanoramicReferencesEnabled    = false;
    private boolean m_AxialReferencesEnabled        = false;

    /**
     * Offered only in save dialogs with full DICOM enabled. It is enabled only while the
     * create-stacks mode is selected.
     */
    private JCheckBox               m_ReferenceImages               = new JCheckBox(ResImg3D.L_INCLUDE_SOURCE_VIEW_IN_STORAGE);
    private JRadioButton            m_RadioSeparateImages;
    private JRadioButton            m_RadioSingleImage;
    private JRadioButton            m_RadioColorImage;
    private JRadioButton            m_RadioGrayscaleImage;
    private JRadioButton            m_RadioScale100;
    private JRadioButton            m_RadioScale200;
    private JRadioButton            m_AsShownOnScreen;
    private JCheckBox               m_LargeFontsCB;
    private JCheckBox               m_ScaleWithVoxelSizeCB;
    /**
     * Callback run by the save-as-defaults button. It is registered through setAsDefaultPressed.
     */
    private Consumer<Void>          setAsDefaultConsumer;

    /**
     * Last positive font size parsed from the field or taken from the defaults, with 0 meaning
     * none. When it is 0, the listeners refill the field with SlicePanel's current measurement
     * label size instead.
     */
    private int m_UserDefinedFontSize = 0;

    // informative dialog for graphics export
    public ViewSaveDlg(Window frameParent, boolean printDialog, boolean showColorOption, boolean isSurfaceScanSnapshot, boolean dicom) {
        // Delegates with dicomFullEnabled false, so this dialog never gets the storage button or
        // the reference check box.
        this(frameParent, printDialog, showColorOption, isSurfaceScanSnapshot, dicom, false);
    }

    public ViewSaveDlg(Window frameParent, boolean printDialog, boolean showColorOption, boolean isSurfaceScanSnapshot, boolean dicom, boolean dicomFullEnabled) {
        // The title depends on printDialog. All flags are stored before createGUI because
        // createGUI reads them to choose defaults and enabled states.
        super(frameParent, (printDialog ? ResImg3D.L_SELECT_PRINT_VIEWS : ResImg3D.L_SAVE_2D), true, true, true);
        this.m_PrintDialog = printDialog;
        this.m_ShowColorOption = showColorOption;
        this.m_IsSurfaceScanSnapshot = isSurfaceScanSnapshot;
        this.m_IsDicom = dicom;
        this.m_DicomFullEnabled = dicomFullEnabled;

        createGUI();
    }

    /**
     * Must be set before addPanelGroup for any group other than type 13, because the
     * OrientationInfo constructor queries the controller for distances and ranges. It must also be
     * set before getPrintableImages.
     */
    public void setActionController(ActionController controller) {
        this.m_Controller = controller;
    }

    /**
     * Builds the static part of the dialog: the thumbnail area on the left and the options column
     * on the right. Per-group rows and thumbnails are added later by addPanelGroup and
     * setupDialog.
     */
    private void createGUI() {
        m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_BasePanel.setBackground(Color.BLACK);

        m_UpperPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_UpperPanel.setAlignmentX(0.5f);
        m_UpperPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        m_UpperPanel.setBackground(Color.BLACK);

        m_LowerPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        m_LowerPanel.setBackground(Color.BLACK);

        // Checking large fonts fixes the size at 24 and locks the field. Unchecking restores the
        // user's last positive size, or SlicePanel's current measurement label size when there is
        // none.
        final AbstractAction largeFontSizeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (((JCheckBox) ae.getSource()).isSelected()) {
                    m_FontSizeTextField.setEditable(false);
                    m_FontSizeTextField.setEnabled(false);
                    m_FontSizeTextField.setText(String.format("%d", 24));
                } else {
                    m_FontSizeTextField.setEditable(true);
                    m_FontSizeTextField.setEnabled(true);
                    if(m_UserDefinedFontSize > 0)
                        m_FontSizeTextField.setText(String.format("%d", m_UserDefinedFontSize));
                    else
                        m_FontSizeTextField.setText(String.format("%d", (int) SlicePanel.getMeasurementLabelSize()));
                }
            }
        };
        m_LargeFontsCB = new JCheckBox(ResImg3D.L_SAVE2D_LARGE_FONTS);
        m_LargeFontsCB.addActionListener(largeFontSizeAction);
        m_ScaleWithVoxelSizeCB = new JCheckBox(ResImg3D.L_SAVE2D_SCALE_FONT_SIZE_WITH_VOXEL_SIZE);

        // ui1 on the left holds the thumbnail base panel. ui2 on the right stacks the multipanel
        // section (ui21) and the option panels.
        JPanel ui = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel ui1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel ui2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        JPanel ui21 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel ui22 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        ui.add(ui1);
        ui1.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        ui.add(ui2);
        ui2.add(ui21);
        ui2.add(ui22);

        m_BasePanel.add(m_UpperPanel);
        m_BasePanel.add(m_LowerPanel);

        m_OptionsPanel = ui2;
        m_MultiPanel = ui21;

        ui1.add(m_BasePanel);

        ui21.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_MULTIPANEL_DIVISION));

        // One GridLayout instance is shared by several panels. GridLayout stores only its row,
        // column and gap settings, not components, so each panel gets the same three-column grid.
        GridLayout gridLayout = new GridLayout(0, 3);

        m_RadioSeparateImages = new JRadioButton(ResImg3D.L_SAVE2D_CREATE_SEPARATE_IMAGE);
        m_RadioSeparateImages.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        m_RadioSingleImage = new JRadioButton(ResImg3D.L_SAVE2D_COMBINE_TO_SIGLE_IMAGE);

        JPanel marginPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        marginPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        JRadioButton[] radioSnapshot = { m_RadioSeparateImages, m_RadioSingleImage };
        JPanel snapshotOptions = PanelFactory.createRadioButtonPanel(ResImg3D.L_SNAPSHOT_OPTIONS, radioSnapshot);
        snapshotOptions.setLayout(gridLayout);
        marginPanel.add(snapshotOptions);
        ui2.add(marginPanel);

        m_RadioColorImage = new JRadioButton(ResImg3D.L_COLOR_IMAGE);
        m_RadioGrayscaleImage = new JRadioButton(ResImg3D.L_SAVE2D_GRAYSCALE_IMAGE);
        m_RadioGrayscaleImage.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

        JRadioButton[] radioAppearance = { m_RadioColorImage, m_RadioGrayscaleImage };
        JPanel appearancePanel = PanelFactory.createRadioButtonPanel(ResImg3D.L_SAVE2D_APPEARANCE, radioAppearance);
        appearancePanel.setLayout(gridLayout);
        ui2.add(appearancePanel);

        // set defaults for appearance
        if (!m_IsSurfaceScanSnapshot) {
            // Outside surface-scan snapshots, colour starts selected only for print dialogs that
            // offer the colour option. Surface-scan snapshots always start in colour.
            m_RadioColorImage.setSelected(m_PrintDialog && m_ShowColorOption);
        } else {
            m_RadioColorImage.setSelected(true);
        }

        // Without the colour option neither appearance can be changed, so the preselection above
        // stays fixed.
        if (!m_ShowColorOption) {
            m_RadioColorImage.setEnabled(false);
            m_RadioGrayscaleImage.setEnabled(false);
        }

        m_RadioScale100 = new JRadioButton(ResImg3D.L_SAVE2D_SCALE_100);
        m_RadioScale200 = new JRadioButton(ResImg3D.L_SAVE2D_SCALE_200);
        m_AsShownOnScreen = new JRadioButton(ResImg3D.L_SAVE2D_PRINT_AS_SHOWN);
        m_AsShownOnScreen.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

        // Surface-scan snapshots cannot use the As-shown scaling.
        if (m_IsSurfaceScanSnapshot) {
            m_AsShownOnScreen.setEnabled(false);
        }

        JRadioButton[] radioScaling = { m_RadioScale100, m_RadioScale200, m_AsShownOnScreen };
        JPanel scalingPanel = PanelFactory.createRadioButtonPanel(ResImg3D.L_SAVE2D_IMAGE_SCALING, radioScaling);
        scalingPanel.setLayout(gridLayout);
        ui2.add(scalingPanel);

        String[] labels = { ResImg3D.L_SAVE2D_FONTS_SIZE };
        // Two-column field for the annotation font size. getFontSize parses it, and the font and
        // scaling listeners rewrite it.
        m_FontSizeTextField = new RxTextField(2);
        JComponent[] fields = { m_FontSizeTextField };
        JPanel fontSizeInputPanel = PanelFactory.createInputPanel(labels, fields, null);

        JPanel annotationFontSizePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        ui2.add(annotationFontSizePanel);

        annotationFontSizePanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_SAVE2D_ANNOTATION_FONT_SIZE));
        annotationFontSizePanel.setLayout(gridLayout);
        annotationFontSizePanel.add(fontSizeInputPanel);
        m_LargeFontsCB.setAlignmentY(0f);
        annotationFontSizePanel.add(m_LargeFontsCB);
        annotationFontSizePanel.add(m_ScaleWithVoxelSizeCB);

        final AbstractAction setAsDefaultsAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Check if callback is defined and call it
                if (setAsDefaultConsumer != null) {
                    // The callback gets null because its type is Consumer<Void>. The confirmation
                    // message is shown only when a callback is registered.
                    setAsDefaultConsumer.accept(null);
                    JOptionPane.showMessageDialog(null, null, ResImg3D.L_SAVED2D_SETTINGS_ARE_SAVED, JOptionPane.INFORMATION_MESSAGE);
                }
            }
        };
        JPanel setAsDefaultsButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        setAsDefaultsButtonPanel.setBorder(new EmptyBorder(10, 4, 0, 0));
        JButton setAsDefaults = new JButton(setAsDefaultsAction);
        setAsDefaults.setText(ResImg3D.L_SAVE2D_SAVE_AS_DEFAULTS);
        setAsDefaults.setFont(RomexisLookAndFeel.getMediumFont());
        setAsDefaultsButtonPanel.setLayout(new GridLayout(0, 6));
        setAsDefaultsButtonPanel.add(setAsDefaults);

        ui2.add(setAsDefaultsButtonPanel);

        // Define ActionListener
        AbstractAction action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {

                // Selecting As shown disables the font controls and resets the field to the
                // current label size, since as-shown output keeps the on-screen rendering (see
                // setDefaultOptions). The else branch re-enables them if the event arrives with
                // the button deselected.
                if (((JRadioButton) ae.getSource()).isSelected()) {
                    m_LargeFontsCB.setSelected(false);
                    m_LargeFontsCB.setEnabled(false);
                    m_FontSizeTextField.setEditable(false);
                    m_FontSizeTextField.setEnabled(false);
                    m_ScaleWithVoxelSizeCB.setEnabled(false);
                    m_ScaleWithVoxelSizeCB.setSelected(false);
                    m_FontSizeTextField.setText(String.format("%d", (int) SlicePanel.getMeasurementLabelSize()));
                }
                else {
                    m_ScaleWithVoxelSizeCB.setEnabled(true);
                    m_LargeFontsCB.setEnabled(true);
                    m_FontSizeTextField.setEditable(true);
                    m_FontSizeTextField.setEnabled(true);
                }
            }
        };

        // Add ActionListener to the radio button "AsShown"
        m_AsShownOnScreen.addActionListener(action);

        // Choosing 100% or 200% re-enables every font control and restores the user's size, which
        // undoes what the As-shown listener locked.
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                m_LargeFontsCB.setEnabled(true);
                m_ScaleWithVoxelSizeCB.setEnabled(true);
                m_FontSizeTextField.setEditable(true);
                m_FontSizeTextField.setEnabled(true);
                if(m_UserDefinedFontSize > 0)
                    m_FontSizeTextField.setText(String.format("%d", m_UserDefinedFontSize));
                else
                    m_FontSizeTextField.setText(String.format("%d", (int) SlicePanel.getMeasurementLabelSize()));
            }
        };
        // Add ActionListener to radio buttons for scaling
        m_RadioScale100.addActionListener(action);
        m_RadioScale200.addActionListener(action);

        // Surface-scan dialogs hide the defaults button and keep the font check boxes disabled.
        if (m_IsSurfaceScanSnapshot) {
            setAsDefaults.setVisible(false);
            m_LargeFontsCB.setEnabled(false);
            m_ScaleWithVoxelSizeCB.setEnabled(false);
        }

        m_DivisionPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_DivisionPanelC1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DivisionPanelC2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DivisionPanelC3 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DivisionPanelC4 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DivisionPanelC5 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DivisionPanelC6 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_DivisionPanelC7 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        // C1 is not added to the table. The rest go in with one-pixel struts between them, with C6
        // (columns) placed before C5 (rows).
        m_DivisionPanel.add(m_DivisionPanelC2);
        m_DivisionPanel.add(Box.createHorizontalStrut(1));
        m_DivisionPanel.add(m_DivisionPanelC3);
        m_DivisionPanel.add(Box.createHorizontalStrut(1));
        m_DivisionPanel.add(m_DivisionPanelC4);
        m_DivisionPanel.add(Box.createHorizontalStrut(1));
        m_DivisionPanel.add(m_DivisionPanelC6);
        m_DivisionPanel.add(Box.createHorizontalStrut(1));
        m_DivisionPanel.add(m_DivisionPanelC5);
        m_DivisionPanel.add(Box.createHorizontalStrut(1));
        m_DivisionPanel.add(m_DivisionPanelC7);

        JLabel c1l = new JLabel(" ");
        JLabel c2l = new JLabel(ResImg3D.L_PANEL);
        JLabel c3l = new JLabel(ResImg3D.L_RANGE);
        JLabel c4l = new JLabel(ResImg3D.L_DIVIDE_INTO);
        JLabel c5l = new JLabel(ResImg3D.L_ROWS);
        JLabel c6l = new JLabel(ResImg3D.L_COLS);
        JLabel c7l = new JLabel(ResImg3D.L_IMAGE_SIZE + " " + ResImg3D.L_IMAGE_SIZE_W_H);

        c1l.setAlignmentX(Component.LEFT_ALIGNMENT);
        c2l.setAlignmentX(Component.LEFT_ALIGNMENT);
        c3l.setAlignmentX(Component.LEFT_ALIGNMENT);
        c4l.setAlignmentX(Component.LEFT_ALIGNMENT);
        c5l.setAlignmentX(Component.LEFT_ALIGNMENT);
        c6l.setAlignmentX(Component.LEFT_ALIGNMENT);
        c7l.setAlignmentX(Component.LEFT_ALIGNMENT);

        m_DivisionPanelC1.add(c1l);
        m_DivisionPanelC2.add(c2l);
        m_DivisionPanelC3.add(c3l);
        m_DivisionPanelC4.add(c4l);
        m_DivisionPanelC5.add(c5l);
        m_DivisionPanelC6.add(c6l);
        m_DivisionPanelC7.add(c7l);

        // The three multipanel modes: snapshots as shown (b1), a specified range division (b2), or
        // image stacks (b3).
        JRadioButton b1 = new JRadioButton(ResImg3D.L_SNAPSHOTS_AS_SHOWN);
        JRadioButton b2 = new JRadioButton(ResImg3D.L_SPECIFY_PANEL_DIV);
        JRadioButton b3 = new JRadioButton(ResImg3D.L_CREATE_IMAGE_STACKS);

        m_SpecifyRange = b2;
        m_CreateStacks = b3;

        final AbstractAction al = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent ae) {

                // The table is enabled for b2 and b3 only. Both of those modes force 100% scaling
                // and disable As shown, because range rendering builds its own grid of slices.
                enableAllChildren(m_DivisionPanel, m_SpecifyRange.isSelected() || m_CreateStacks.isSelected());
                if (!m_SpecifyRange.isSelected() && !m_CreateStacks.isSelected()) {
                    m_AsShownOnScreen.setEnabled(true);
                } else {
                    m_AsShownOnScreen.setSelected(false);
                    m_AsShownOnScreen.setEnabled(false);
                    m_RadioScale100.setSelected(true);
                    m_LargeFontsCB.setEnabled(true);
                    m_ScaleWithVoxelSizeCB.setEnabled(true);
                }
                // Stacks mode forces separate images, enables the reference-image check box and
                // hides the division, row, column and size columns, because onOK later sets every
                // group to a 1×1 grid with one image per included step.
                if (m_CreateStacks.isSelected()) {
                    m_RadioSingleImage.setSelected(false);
                    m_RadioSingleImage.setEnabled(false);
                    m_RadioSeparateImages.setSelected(true);
                    m_ReferenceImages.setEnabled(true);
                    m_DivisionPanelC4.setVisible(false);
                    m_DivisionPanelC5.setVisible(false);
                    m_DivisionPanelC6.setVisible(false);
                    m_DivisionPanelC7.setVisible(false);
                } else {
                    m_RadioSingleImage.setEnabled(true);
                    m_ReferenceImages.setEnabled(false);
                    m_DivisionPanelC4.setVisible(true);
                    m_DivisionPanelC5.setVisible(true);
                    m_DivisionPanelC6.setVisible(true);
                    m_DivisionPanelC7.setVisible(true);
                }
                // Visibility changes alter the table's layout, so it is revalidated right away.
                m_DivisionPanel.validate();
                m_DivisionPanelC3.validate();
            }
        };

        ui21.add(b1);
        ui21.add(b2);
        ui21.add(b3);
        b1.addActionListener(al);
        b2.addActionListener(al);
        b3.addActionListener(al);
        ui21.add(Box.createVerticalStrut(8));
        ui21.add(m_DivisionPanel);
        // setSelected does not fire ActionEvents, so the listener does not run here. The table
        // starts disabled because every OrientationInfo constructor disables it.
        b1.setSelected(true);

        ButtonGroup bg = new ButtonGroup();
        bg.add(b1);
        bg.add(b2);
        bg.add(b3);

        // RxDialog's own help text and OK/Cancel buttons are added after the content, and
        // m_ButtonOK is used below to find the button row.
        add(ui);
        setHelpText(ResImg3D.L_CLICK_SELECT);
        addOkCancelPanel();

        if (!m_PrintDialog) {

            // Only save dialogs with full DICOM enabled get a storage button, inserted at index 0
            // of the OK button's container.
            if (m_DicomFullEnabled) {
                final JButton storage = new JButton(ResImg3D.L_SEND_TO_STORAGE);
                // Storage goes through onOK so that the stacks conversion still runs before the
                // dialog is disposed, and m_Storage tells the caller which button was used.
                storage.addActionListener(e -> {
                    m_Storage = true;
                    onOK();
                });

                PanelFactory.setDockedLookAndFeelToChildren(storage);
                m_ButtonOK.getParent().add(storage, 0);

                // Deferred because the reference flags are set by OrientationInfo constructors,
                // which run through addPanelGroup after this constructor returns. Groups added
                // before the queued task runs therefore decide whether the check box appears.
                SwingUtilities.invokeLater(() -> {

                    if (m_PanoramicReferencesEnabled || m_AxialReferencesEnabled) {
                        PanelFactory.setDockedLookAndFeel(m_ReferenceImages);
                        m_ReferenceImages.setEnabled(false);

                        m_ButtonOK.getParent().add(m_ReferenceImages, 1);
                    }
                });
            }
        }

        pack();
    }

    /**
     * Recursively sets the enabled state of c and everything inside it. Every Swing JComponent is
     * a Container, so Swing children take the recursive branch and are switched by the last line
     * of their own call. The else branch only reaches plain AWT components.
     */
    private void enableAllChildren(Container c, boolean enable) {

        int i = c.getComponentCount();
        for (int j = 0; j < i; j++) {
            if (c.getComponent(j) instanceof Container) {
                enableAllChildren((Container) c.getComponent(j), enable);
            }
            else {
                c.getComponent(j).setEnabled(enable);
            }
        }
        c.setEnabled(enable);
    }

    /**
     * pixelSize feeds the millimetre size labels built during addPanelGroup and the scale bars, so
     * it should be set before groups are added. dataDim is used when sizing scaled renderer
     * images.
     */
    public void setDataParameters(double pixelSize, int dataDim) {
        this.m_PixelSize = pixelSize;
        this.m_DataDim = dataDim;
    }

    /**
     * Applies saved defaults to the controls. With largeFonts the field shows 24, the stored user
     * size is cleared and the field is disabled. Otherwise a positive fontSize is shown and
     * remembered, while 0 or less shows the current label size.
     */
    public void setDefaultOptions(boolean colorImg, boolean largeImg, boolean singleImg, boolean largeFonts, boolean printAsShown, boolean rowCntCheckOnLower, int fontSize,
            boolean scaleFontWithVoxelSize) {
        m_RadioColorImage.setSelected(colorImg);
        m_RadioGrayscaleImage.setSelected(!colorImg);
        m_RadioSingleImage.setSelected(singleImg);
        m_RadioSeparateImages.setSelected(!singleImg);

        if (largeFonts) {
            m_FontSizeTextField.setText(String.format("%d", 24));
            m_UserDefinedFontSize = 0;
            m_FontSizeTextField.setEnabled(false);
        }
        else {
            if (fontSize > 0) {
                m_FontSizeTextField.setText(String.format("%d", fontSize));
                m_UserDefinedFontSize = fontSize;
            }
            else {
                m_FontSizeTextField.setText(String.format("%d", (int) SlicePanel.getMeasurementLabelSize()));
            }
        }

        // As shown clears both scale buttons. Otherwise exactly one of 100% or 200% is selected,
        // depending on largeImg.
        if (printAsShown) {
            m_RadioScale100.setSelected(false);
            m_RadioScale200.setSelected(false);
            m_AsShownOnScreen.setSelected(true);
        }
        else {
            m_RadioScale100.setSelected(!largeImg);
            m_RadioScale200.setSelected(largeImg);
            m_AsShownOnScreen.setSelected(false);
        }

        // Stored here as well because thumbnails and size labels built later read m_WysiwygOption
        // directly, not the radio button.
        m_WysiwygOption = printAsShown;
        this.m_rowCntCheckOnLower = rowCntCheckOnLower;
        if (m_WysiwygOption) {
            // As shown on screen overrides large fonts rendering
            m_LargeFontsCB.setSelected(false);
            m_LargeFontsCB.setEnabled(false);
            m_ScaleWithVoxelSizeCB.setSelected(false);
            m_ScaleWithVoxelSizeCB.setEnabled(false);
        }
        else {
            m_LargeFontsCB.setEnabled(true);
            m_LargeFontsCB.setSelected(largeFonts);
            m_ScaleWithVoxelSizeCB.setEnabled(true);
            m_ScaleWithVoxelSizeCB.setSelected(scaleFontWithVoxelSize);
        }
    }

    /**
     * Registers one group of panels laid out in rows. It is ignored when panels is null or empty,
     * and when the group has fewer panels than rows, which always applies to upper groups and
     * applies to lower groups only when m_rowCntCheckOnLower is set. Each accepted group builds
     * its row of division controls in the OrientationInfo constructor.
     */
    public void addPanelGroup(IPrintablePanel[] panels, int rows, boolean upper, boolean widthVary, boolean renderer, boolean scaledRenderer) {

        if (panels == null || panels.length == 0)
            return;

        if ((upper || m_rowCntCheckOnLower) && panels.length < rows) {
            return;
        }

        // The column count rounds up. For example, 7 panels in 3 rows give ceil(2.33) = 3 columns
        // and the last row has one cell.
        final int cols = (int) Math.ceil(panels.length / (double) rows);
        if (upper) {
            m_UpperPanels.add(new OrientationInfo(panels, cols, rows, widthVary, renderer, scaledRenderer));
        }
        else {
            m_LowerPanels.add(new OrientationInfo(panels, cols, rows, widthVary, renderer, scaledRenderer));
        }
        if (!renderer) {
            m_MultipanelPossible = true;
        }

    }

    /**
     * Lays out thumbnails for all registered groups. It must run after addPanelGroup and before
     * the dialog is shown. It does nothing without groups, and any exception is logged, leaving
     * the dialog as createGUI built it.
     */
    public void setupDialog() {

        if (m_UpperPanels.size() == 0 && m_LowerPanels.size() == 0) {
            return;
        }

        try {
            // setupOrientations creates the part panels and fills m_TotalW and m_TotalH, so it
            // must run before the scale is computed. For example, a 1600×800 canvas gives a scale
            // of 400 / 1600 = 0.25.
            String layoutPos = setupOrientations();
            double scale = (double) m_DlgWidth / (double) Math.max(m_TotalW, m_TotalH);

            m_BasePanel.setLayout(new BorderLayout());

            int h = 0;
            int w = 0;
            BufferedImage iconImage = null;
            // now generate panels & buttons for orientations being set up
            for (OrientationInfo info : m_UpperPanels) {
                IPrintablePanel[] panels = info.m_Panels;
                JToggleButton[] buttons = new JToggleButton[panels.length];
                JPanel jpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
                jpanel.setLayout(new GridLayout(info.m_DimY, info.m_DimX));
                jpanel.setBackground(Color.BLACK);
                for (int i = 0; i < panels.length; i++) {
                    BufferedImage miniImage;
                    // Renderer groups produce one rendered image of the whole group with
                    // getShortImage, and that image is reused for every button. Slice groups take
                    // each panel's own image.
                    if (info.isRenderer()) {
                        miniImage = info.getShortImage(true, false, true, null, 0);
                        miniImage = ImageTools.scaleImage(miniImage, scale, 1);
                    } else {
                        miniImage = panels[i].getImage(m_WysiwygOption);
                        miniImage = ImageTools.scaleImage(miniImage, scale, 1);
                    }
                    h = miniImage.getHeight();
                    w = miniImage.getWidth();
                    // A blank gray image the size of the group's first thumbnail. A new
                    // BufferedImage is all zeros, so deselected buttons show black.
                    if (i == 0)
                        iconImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
                    JToggleButton button = new JToggleButton();
                    setButtonImage(miniImage, iconImage, button, h, w);
                    buttons[i] = button;
                    jpanel.add(button);
                }
                // oraganizeSelection reads these buttons later, so every group must pass through
                // here before getPrintableImages.
                info.setButtons(buttons);
                // m_First, as set by setupOrientations, decides which part panel receives the
                // group's thumbnail grid.
                if (info.m_First)
                    m_FirstPanel.add(jpanel);
                else
                    m_SecondPanel.add(jpanel);

            }

            for (OrientationInfo info : m_LowerPanels) {
                IPrintablePanel[] panels = info.m_Panels;
                JToggleButton[] buttons = new JToggleButton[panels.length];
                JPanel jpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
                jpanel.setLayout(new GridLayout(info.m_DimY, info.m_DimX));
                jpanel.setBackground(Color.BLACK);
                for (int i = 0; i < panels.length; i++) {
                    BufferedImage miniImage;
                    if (info.isRenderer()) {
                        boolean bColor = false;
                        // Lower renderer thumbnails are rendered in colour whenever the colour
                        // option is enabled, whether or not it is selected.
                        if (this.m_RadioColorImage != null && this.m_RadioColorImage.isEnabled()) {
                            bColor = true;
                        }
                        miniImage = info.getShortImage(!bColor, bColor, true, null, 0);
                        miniImage = ImageTools.scaleImage(miniImage, scale, 1);
                    } else {
                        miniImage = panels[i].getImage(m_WysiwygOption);
                        miniImage = ImageTools.scaleImage(miniImage, scale, 1);
                    }
                    h = miniImage.getHeight();
                    w = miniImage.getWidth();
                    if (i == 0)
                        iconImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
                    JToggleButton button = new JToggleButton();
                    setButtonImage(miniImage, iconImage, button, h, w);
                    buttons[i] = button;
                    jpanel.add(button);
                }
                info.setButtons(buttons);
                if (info.m_First)
                    m_FirstPanel.add(jpanel);
                else
                    m_SecondPanel.add(jpanel);
            }


            // The first part panel is added without a constraint, so BorderLayout puts it in
            // CENTER.
            if (m_FirstPanel != null) {
                m_FirstPanel.add(Box.createHorizontalGlue());
                m_FirstPanel.add(Box.createVerticalGlue());
                m_FirstPanel.setBackground(Color.BLACK);
                m_FirstPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
                m_BasePanel.add(m_FirstPanel);
            }

            if (m_SecondPanel != null) {
                m_SecondPanel.add(Box.createHorizontalGlue());
                m_SecondPanel.add(Box.createVerticalGlue());
                m_SecondPanel.setBackground(Color.BLACK);
                m_SecondPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
                // The second part goes EAST or SOUTH, as returned by setupOrientations.
                m_BasePanel.add(m_SecondPanel, layoutPos);
            }
            // The division section is shown only if at least one non-renderer group was added.
            if (!m_MultipanelPossible)
                m_MultiPanel.setVisible(false);
            else
                m_MultiPanel.setVisible(true);

            // Freezes the division table at its current preferred size so that later visibility
            // changes cannot resize it.
            Dimension d = m_DivisionPanel.getPreferredSize();
            m_DivisionPanel.setMinimumSize(d);
            m_DivisionPanel.setPreferredSize(d);
            m_DivisionPanel.setMaximumSize(d);
            m_DivisionPanel.setSize(d);

            m_BasePanel.validate();
            pack();
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }
    }

    // computes the offsets and total size of all groups, creates the first and
    // second part panels and returns the BorderLayout position of the second part
    private String setupOrientations() {
        String layoutPos = BorderLayout.EAST;
        int upperCnt = m_UpperPanels.size();
        int lowerCnt = m_LowerPanels.size();
        int panelCnt = upperCnt + lowerCnt;
        int w = 0, h = 0, minx = 0, miny = 0;

        // A single group sits at the origin and the canvas is exactly its size.
        if (panelCnt == 1) {
            OrientationInfo orientInfo;
            if (upperCnt == 1)
                orientInfo = m_UpperPanels.get(0);
            else
                orientInfo = m_LowerPanels.get(0);
            orientInfo.setOffsets(minx, miny);
            m_FirstPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

            m_TotalH = orientInfo.getHeight();
            m_TotalW = orientInfo.getWidth();

        } else if (panelCnt == 2) {
            // One upper and one lower group are stacked in one vertical panel. For example,
            // 500×400 over 600×200 gives a 600×600 canvas with the lower group at (0,400).
            if (upperCnt == 1) {
                OrientationInfo orientInfo = m_UpperPanels.get(0);
                orientInfo.setOffsets(minx, miny);
                m_TotalW = orientInfo.getWidth();
                m_TotalH = orientInfo.getHeight();
                orientInfo = m_LowerPanels.get(0);
                orientInfo.setOffsets(minx, m_TotalH);
                m_TotalW = Math.max(m_TotalW, orientInfo.getWidth());
                m_TotalH += orientInfo.getHeight();
                m_FirstPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            } else if (upperCnt == 2) {
                OrientationInfo orientInfo = m_UpperPanels.get(0);
                orientInfo.setOffsets(minx, miny);
                m_TotalW = orientInfo.getWidth();
                m_TotalH = orientInfo.getHeight();
                orientInfo = m_UpperPanels.get(1);
                orientInfo.setOffsets(m_TotalW, miny);
                m_TotalH = Math.max(m_TotalH, orientInfo.getHeight());
                m_TotalW += orientInfo.getWidth();
                m_FirstPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            } else if (lowerCnt == 2) {
                OrientationInfo orientInfo = m_LowerPanels.get(0);
                orientInfo.setOffsets(minx, miny);
                orientInfo.setFirst(false);
                m_TotalW = orientInfo.getWidth();
                m_TotalH = orientInfo.getHeight();
                orientInfo = m_LowerPanels.get(1);
                orientInfo.setOffsets(m_TotalW, miny);
                orientInfo.setFirst(false);
                m_TotalH = Math.max(m_TotalH, orientInfo.getHeight());
                m_TotalW += orientInfo.getWidth();
                m_SecondPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            }

        } else if (panelCnt > 2) {
            // we have a minimum of 3 panels
            // first, check if 3 panels in one place
            if (upperCnt == 0) {
                // With only lower groups, the first two sit side by side and the second part goes
                // SOUTH.
                layoutPos = BorderLayout.SOUTH;
                OrientationInfo orientInfo = m_LowerPanels.get(0);
                orientInfo.setOffsets(minx, miny);
                m_TotalW = orientInfo.getWidth();
                m_TotalH = orientInfo.getHeight();
                orientInfo = m_LowerPanels.get(1);
                orientInfo.setOffsets(m_TotalW, miny);
                m_TotalW += orientInfo.getWidth();
                m_TotalH = Math.max(h, orientInfo.getHeight());

            } else if (upperCnt == 1) {
                // One upper group sits on top, with up to three lower groups in a row below it.
                // The canvas width is the wider of the two rows.
                layoutPos = BorderLayout.SOUTH;
                OrientationInfo orientInfo = m_UpperPanels.get(0);
                orientInfo.setOffsets(minx, miny);
                m_TotalW = orientInfo.getWidth();
                m_TotalH = orientInfo.getHeight();
                m_FirstPanel = new JPanel();
                orientInfo = m_LowerPanels.get(0);
                orientInfo.setOffsets(minx, m_TotalH);
                orientInfo.setFirst(false);
                w = orientInfo.getWidth();
                h = orientInfo.getHeight();
                orientInfo = m_LowerPanels.get(1);
                orientInfo.setOffsets(w, m_TotalH);
                orientInfo.setFirst(false);
                w += orientInfo.getWidth();
                h = Math.max(h, orientInfo.getHeight());
                if (lowerCnt > 2) {
                    orientInfo = m_LowerPanels.get(2);
                    orientInfo.setOffsets(w, m_TotalH);
                    orientInfo.setFirst(false);
                    w += orientInfo.getWidth();
                    h = Math.max(h, orientInfo.getHeight());
                }
                m_TotalH += h;
                m_TotalW = Math.max(m_TotalW, w);
                m_SecondPanel = new JPanel();

            } else if (upperCnt > 1) {
                // check height proportions
                OrientationInfo orientInfo = m_UpperPanels.get(0);
                OrientationInfo orientInfo2 = m_UpperPanels.get(1);
                int uh1 = orientInfo.getHeight();
                int uh2 = orientInfo2.getHeight();

                // The first upper group is at least twice as tall, for example 800 against 300. It
                // stays on the left, and the second upper group and up to two lower groups are
                // stacked in a column to its right.
                if (uh1 >= 2 * uh2) {
                    // use uh1 + to the right 2 others
                    layoutPos = BorderLayout.EAST;
                    orientInfo = m_UpperPanels.get(0);
                    orientInfo.setOffsets(minx, miny);
                    m_TotalW = orientInfo.getWidth();
                    m_TotalH = orientInfo.getHeight();
                    m_FirstPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
                    orientInfo = m_UpperPanels.get(1);
                    orientInfo.setOffsets(m_TotalW, miny);
                    orientInfo.setFirst(false);
                    h = orientInfo.getHeight();
                    w = orientInfo.getWidth();
                    m_SecondPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                    orientInfo = m_LowerPanels.get(0);
                    orientInfo.setOffsets(m_TotalW, h);
                    orientInfo.setFirst(false);
                    w = Math.max(w, orientInfo.getWidth());
                    h += orientInfo.getHeight();
                    if (lowerCnt > 1) {
                        orientInfo = m_LowerPanels.get(1);
                        orientInfo.setOffsets(m_TotalW, h);
                        orientInfo.setFirst(false);
                        w = Math.max(w, orientInfo.getWidth());
                        h += orientInfo.getHeight();
                    }
                    m_TotalH = Math.max(m_TotalH, h);
                    m_TotalW += w;
                } else if (uh2 >= 2 * uh1) {

                    // use uh2 + to the right 2 others

                    // first add 2 lower
                    orientInfo = m_UpperPanels.get(0);
                    orientInfo.setOffsets(minx, miny);
                    m_TotalW = orientInfo.getWidth();
                    m_TotalH = orientInfo.getHeight();
                    m_FirstPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                    orientInfo = m_LowerPanels.get(0);
                    orientInfo.setOffsets(minx, m_TotalH);
                    m_TotalH += orientInfo.getHeight();
                    m_TotalW = Math.max(m_TotalW, orientInfo.getWidth());
                    w = orientInfo.getWidth();
                    if (lowerCnt > 1) {
                        orientInfo = m_LowerPanels.get(1);
                        orientInfo.setOffsets(minx, m_TotalH);
                        m_TotalH += orientInfo.getHeight();
                        m_TotalW = Math.max(m_TotalW, orientInfo.getWidth());
                    }
                    layoutPos = BorderLayout.EAST;
                    orientInfo = m_UpperPanels.get(1);
                    orientInfo.setOffsets(m_TotalW, miny);
                    orientInfo.setFirst(false);
                    w = orientInfo.getWidth();
                    h = orientInfo.getHeight();
                    m_SecondPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
                    m_TotalH = Math.max(m_TotalH, h);
                    m_TotalW += w;

                } else {
                    // Heights are comparable. The two upper groups sit side by side, up to two
                    // lower groups go side by side below them, and the second part goes SOUTH.
                    layoutPos = BorderLayout.SOUTH;
                    // two upper side by side, the rest below
                    orientInfo = m_UpperPanels.get(0);
                    orientInfo.setOffsets(minx, miny);
                    m_TotalW = orientInfo.getWidth();
                    m_TotalH = orientInfo.getHeight();
                    m_FirstPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
                    orientInfo = m_UpperPanels.get(1);
                    orientInfo.setOffsets(m_TotalW, miny);
                    m_TotalH = Math.max(m_TotalH, orientInfo.getHeight());
                    m_TotalW += orientInfo.getWidth();
                    if (lowerCnt > 0) {
                        orientInfo = m_LowerPanels.get(0);
                        orientInfo.setOffsets(minx, m_TotalH);
                        orientInfo.setFirst(false);
                        w = orientInfo.getWidth();
                        h = orientInfo.getHeight();
                        if (lowerCnt > 1) {
                            orientInfo = m_LowerPanels.get(1);
                            orientInfo.setOffsets(w, m_TotalH);
                            orientInfo.setFirst(false);
                            w += orientInfo.getWidth();
                            h = Math.max(h, orientInfo.getHeight());
                        }
                        m_TotalH += h;
                        m_TotalW = Math.max(m_TotalW, w);
                    }
                    m_SecondPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
                }
            }
            // remaining groups are appended to the right
            for (int i = 2; i < 5; i++) {
                h = w = 0;
                if (upperCnt > i) {
                    OrientationInfo orientInfo = m_UpperPanels.get(i);
                    orientInfo.setOffsets(m_TotalW, h);
                    h = orientInfo.getHeight();
                    w = orientInfo.getWidth();
                }
                if (lowerCnt > i) {
                    OrientationInfo orientInfo = m_LowerPanels.get(i);
                    orientInfo.setOffsets(m_TotalW, h);
                    if (h > 0)
                        orientInfo.setFirst(false);
                    h += orientInfo.getHeight();
                    w = Math.max(w, orientInfo.getWidth());
                }
                m_TotalH = Math.max(m_TotalH, h);
                m_TotalW += w;
            }

        }

        return layoutPos;
    }

    /**
     * Each button shows the real thumbnail when selected and the blank image when not, and its
     * size is fixed to the thumbnail. Buttons start selected, so every view is included until the
     * user clicks it off.
     */
    private void setButtonImage(BufferedImage pressed, BufferedImage unpressed, JToggleButton button, int h, int w) {

        ImageIcon pressedIcon = new ImageIcon(pressed);
        ImageIcon icon = new ImageIcon(unpressed);

        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        button.setSelectedIcon(pressedIcon);
        button.setPressedIcon(pressedIcon);
        button.setRolloverSelectedIcon(pressedIcon);
        button.setIcon(icon);
        // set optimal button borders
        button.setMinimumSize(new Dimension(w, h));
        button.setPreferredSize(new Dimension(w, h));
        button.setMaximumSize(new Dimension(w, h));
        button.setSelected(true);

    }

    @Override
    protected void onOK() {

        // Stacks mode becomes range mode with a 1×1 grid and one division per included step. For
        // example, a range "1-3,5" gives 4 divisions, so getPrintableImages produces 4
        // single-slice images for that group.
        if (m_CreateStacks.isSelected()) {

            m_SpecifyRange.setSelected(true);

            for (OrientationInfo oi : m_LowerPanels) {
                oi.m_Cols = 1;
                oi.m_Rows = 1;
                oi.m_Division = oi.m_InclusionCount;
            }
            for (OrientationInfo oi : m_UpperPanels) {
                oi.m_Cols = 1;
                oi.m_Rows = 1;
                oi.m_Division = oi.m_InclusionCount;
            }

        }

        dispose();
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }

    /**
     * The accessors below read the controls directly, so their values are valid only while the
     * controls keep the user's choices.
     */
    public boolean colorImage() {
        return m_RadioColorImage.isSelected();
    }

    public boolean largeImage() {
        return m_RadioScale200.isSelected();
    }

    public boolean singleImage() {
        return m_RadioSingleImage.isSelected();
    }

    public boolean largeFonts() {
        return m_LargeFontsCB.isSelected();
    }

    public boolean scaleWithVoxelSize() {
        return m_ScaleWithVoxelSizeCB.isSelected();
    }

    public boolean printAsShown() {
        return m_AsShownOnScreen.isSelected();
    }

    /**
     * Returns 0 for an empty or unparsable field. It also stores the parsed value, negative ones
     * included, in m_UserDefinedFontSize, which the listeners use when refilling the field.
     * Callers act only on values above 0.
     */
    public int getFontSize() {

        if (m_FontSizeTextField.getText().length() == 0) {
            m_UserDefinedFontSize = 0;
            return m_UserDefinedFontSize;
        }

        try {
            int fontSize = Integer.valueOf(m_FontSizeTextField.getText());
            m_UserDefinedFontSize = fontSize;
        } catch (Exception e) {
            m_UserDefinedFontSize = 0;
        }

        return m_UserDefinedFontSize;
    }

    /**
     * Per-image metadata filled by getPrintableImages, in the same order as the images it returns.
     * In single-image mode slot 0 describes the combined image.
     */
    Object[][] m_PanelInfos;

    public Object[][] getPrintablePanelInfos() {
        return m_PanelInfos;
    }

    /**
     * Renders the selected views. In order, it copies the options, prunes unselected groups,
     * recomputes the layout, counts the output slots, renders each group and adds the metadata. pm
     * gets progress notes unconditionally, so it must not be null. Label font sizes are reset at
     * the end.
     */
    public Vector<BufferedImage> getPrintableImages(ProgressMonitor pm) {
        boolean colorImg = m_RadioColorImage.isSelected();
        boolean singleImg = m_RadioSingleImage.isSelected();
        // Grayscale saves that are not for printing use the short-image path, which reads
        // getImage16 and ImageTools.createGrayscaleImage. Colour and print output use ordinary
        // BufferedImage types.
        boolean shortImg = !m_PrintDialog && !colorImg;
        // These fields must be set before setupOrientations and getShortImage run, because
        // getWidth and getHeight double their results when m_ScaleOption is set.
        m_ScaleOption = false;
        m_WysiwygOption = false;
        if (m_AsShownOnScreen.isSelected()) {
            m_WysiwygOption = true;
        }
        else {
            if (m_RadioScale200.isSelected()) {
                m_ScaleOption = true;
            }
        }
        m_FontsOption = m_LargeFontsCB.isSelected();
        m_ScaleWithVoxelSize=m_ScaleWithVoxelSizeCB.isSelected();
        // A positive font size overrides the measurement label size for this rendering.
        // resetFontSizeToFactorySettings at the end undoes it.
        if (getFontSize() > 0) {
            SlicePanel.setMeasurementLabelSize(m_UserDefinedFontSize);
        }

        String debugStr = String.format("getPrintableImages() m_TotalW=%d, m_TotalH=%d, colorImg:%d, singleImg:%d, shortImg:%d, m_ScaleOption:%d, m_WysiwygOption:%d", m_TotalW, m_TotalH,
                colorImg ? 1 : 0,
                singleImg ? 1 : 0, shortImg ? 1 : 0,
                m_ScaleOption ? 1 : 0,
                m_WysiwygOption ? 1 : 0);
        RxLogWriter.LOG.debug(debugStr);

        Vector<BufferedImage> outputImages = new Vector<>();

        // first organize by selected
        Vector<OrientationInfo> infos = new Vector<>();
        boolean noneSelected;

        // oraganizeSelection returns true when nothing in the group is selected, and such groups
        // are dropped. Survivors have their panel arrays and grid sizes reduced, so
        // setupOrientations is called again to recompute offsets and the canvas for the final
        // output.
        for (OrientationInfo info : m_UpperPanels) {
            noneSelected = info.oraganizeSelection();
            if (!noneSelected)
                infos.add(info);
        }
        m_UpperPanels = infos;

        infos = new Vector<>();
        for (OrientationInfo info : m_LowerPanels) {
            noneSelected = info.oraganizeSelection();
            if (!noneSelected)
                infos.add(info);
        }
        m_LowerPanels = infos;
        setupOrientations();

        Graphics2D graph = null;
        BufferedImage outputImage = null;
        // The combined canvas is the layout size plus one BORDER on each axis. Its type follows
        // the same short, colour or byte-gray choice that getShortImage makes.
        if (singleImg) {
            pm.setNote(ResImg3D.L_SAVE2D_ALLOCATING);
            if (shortImg) {
                outputImage = ImageTools.createGrayscaleImage(m_TotalW + BORDER, m_TotalH + BORDER, 12);

            } else if (colorImg) {
                outputImage = new BufferedImage(m_TotalW + BORDER, m_TotalH + BORDER, BufferedImage.TYPE_INT_RGB);
            } else {
                outputImage = new BufferedImage(m_TotalW + BORDER, m_TotalH + BORDER, BufferedImage.TYPE_BYTE_GRAY);
            }

            graph = outputImage.createGraphics();
            graph.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        }
        int infoc = 0;

        // In range mode, each range group needs one slot per division and every other group needs
        // one. For example, a group divided into 3 plus a group without a range gives 4 slots, and
        // each enabled reference image adds one more.
        if (m_SpecifyRange.isSelected()) {
            // count all the combos
            int c = 0;

            for (OrientationInfo info : m_UpperPanels) {
                if (info.m_RangeSpecified)
                    c += info.m_Division;
                else
                    ++c;
            }
            for (OrientationInfo info : m_LowerPanels) {
                if (info.m_RangeSpecified)
                    c += info.m_Division;
                else
                    ++c;
            }
            if (m_ReferenceImages.isEnabled() && m_ReferenceImages.isSelected()) {
                if (m_AxialReferencesEnabled) {
                    ++c;
                }

                if (m_PanoramicReferencesEnabled) {
                    ++c;
                }
            }

            m_PanelInfos = new Object[c][];
        }
        else
            m_PanelInfos = singleImg ? new Object[1][] : new Object[m_UpperPanels.size() +
                    m_LowerPanels.size()][];
        // Upper and lower groups are processed in one loop. Upper groups come first, which also
        // decides the output order.
        Vector<OrientationInfo>[] pans = new Vector[2];
        pans[0] = m_UpperPanels;
        pans[1] = m_LowerPanels;

        for (Vector<OrientationInfo> pan : pans) {
            int c = 1;
            for (OrientationInfo info : pan) {
                if (pan == m_UpperPanels)
                    pm.setNote(ResImg3D.L_SAVE2D_GETTING_UPPER + " " + c + "/" + pan.size());
                else
                    pm.setNote(ResImg3D.L_SAVE2D_GETTING_LOWER + " " + c + "/" + pan.size());

                // if specify range, get one multipanel for each required
                // division
                if (m_SpecifyRange.isSelected() && info.m_RangeSpecified) {
                    boolean hassome;
                    int sp = 0, ep;
                    int ic;
                    // sp is the next step index to start from, and iiisd is the number of cells
                    // that one division image holds.
                    ep = info.m_NotIncluded.length;

                    int iiisd = info.m_Rows * info.m_Cols;

                    // Each pass starts at the next included step and renders one image of m_Rows ×
                    // m_Cols cells, then advances sp past iiisd included steps. For example, with
                    // steps 0, 1, 2, 4 and 5 included and 2 cells per image, the images start at
                    // 0, 2 and 5.
                    for (int i = 0; i < info.m_Division; i++) {
                        hassome = false;
                        for (int k = sp; k < ep; k++) {
                            if (!info.m_NotIncluded[k]) {
                                hassome = true;
                                sp = k;
                                break;
                            }
                        }
                        // When no included step remains, the loop stops early, so fewer images
                        // than divisions can come out.
                        if (!hassome)
                            break;

                        BufferedImage bi = info.getShortImage(shortImg, colorImg, singleImg, pm, sp);

                        // In single-image mode each image is drawn at the group's offset. The
                        // division combo forces separate images when the division is above 1, so
                        // this is normally a single draw.
                        if (singleImg)
                            graph.drawImage(bi, info.getOffsetX(), info.getOffsetY(), null);
                        else
                            outputImages.add(bi);
                        // find next start in skipping iiisd included ones

                        ic = 0;
                        for (int k = sp; k < ep; k++) {
                            if (info.m_NotIncluded[k])
                                continue;
                            if (++ic == iiisd) {
                                sp = k + 1;
                                break;
                            }
                        }

                        if (infoc < m_PanelInfos.length)
                            m_PanelInfos[infoc] = info.getPanelInfo(0);
                        ++infoc;

                    }

                    // panoramic view (CP) reference image
                    if (getPanelType(info.m_ModuleKey) == 8) {
                        if (m_ReferenceImages.isEnabled() && m_ReferenceImages.isSelected()) {
                            int pos;
                            pos = info.m_Panels.length / 2;
                            final IPrintablePanel panel = info.m_Panels[pos];
                            boolean fullCross = false;
                            boolean allSections = false;
                            boolean overlay = false;
                            if (panel instanceof PanoramicPlanPanel) {
                                PanoramicPlanPanel pp = (PanoramicPlanPanel) panel;
                                fullCross = pp.m_FullCrossec;
                                pp.m_FullCrossec = true;
                                allSections = pp.m_ShowAllSagittal;
                                pp.m_ShowAllSagittal = true;
                                overlay = pp.m_ClearView;
                                pp.m_ClearView = false;
                            }
                            // Clearing m_RangeSpecified for this one render makes getWidth,
                            // getHeight and getShortImage take the plain grid path, so the
                            // reference shows the panel once, not a range.
                            info.m_RangeSpecified = false;
                            BufferedImage bir = info.getShortImage(shortImg, colorImg, singleImg, null, 0);
                            info.m_RangeSpecified = true;
                            if (panel instanceof PanoramicPlanPanel) {
                                PanoramicPlanPanel pp = (PanoramicPlanPanel) panel;
                                pp.m_FullCrossec = fullCross;
                                pp.m_ShowAllSagittal = allSections;
                                pp.m_ClearView = overlay;
                            }
                            outputImages.add(bir);
                            // The panel's metadata is copied so that changing the type to 14
                            // leaves the group's own entry untouched.
                            m_PanelInfos[infoc] = info.getPanelInfo(pos).clone();
                            m_PanelInfos[infoc][0] = 14;
                            infoc++;
                        }
                    }

                    // axial view (CA) reference image
                    if (getPanelType(info.m_ModuleKey) == 7) {
                        if (m_ReferenceImages.isEnabled() && m_ReferenceImages.isSelected()) {
                            int pos;
                            pos = info.m_Panels.length / 2;
                            final IPrintablePanel panel = info.m_Panels[pos];
                            boolean fullCross = false;
                            boolean allSections = false;
                            boolean overlay = false;
                            boolean allPans = false;
                            boolean showPan = false;
                            if (panel instanceof AxialPlanPanel) {
                                AxialPlanPanel pp = (AxialPlanPanel) panel;
                                fullCross = pp.m_FullCrossec;
                                pp.m_FullCrossec = true;
                                allPans = pp.m_ShowAllPanoramic;
                                pp.m_ShowAllPanoramic = true;
                                showPan = pp.m_ShowPanoramic;
                                pp.m_ShowPanoramic = true;
                                allSections = pp.m_ShowAllSagittal;
                                pp.m_ShowAllSagittal = true;
                                overlay = pp.m_ClearView;
                                pp.m_ClearView = false;
                            }
                            SliceModelPanoramic smp = (SliceModelPanoramic) m_Controller.getSliceController("CP");
                            SliceView sv = smp.getSliceView("CP");
                            int oldFocus = sv.m_GridFocus;
                            int oldCount = sv.m_GridPanelCnt;
                            int oldRows = sv.m_GridRowCnt;

                            int x = 3;
                            int y = 4;
                            int focus = 4;

                            m_Controller.gridSizeChanged(x * y, y, focus, true, "CP");

                            info.m_RangeSpecified = false;

                            BufferedImage bir = info.getShortImage(shortImg, colorImg, singleImg, null, 0);
                            info.m_RangeSpecified = true;

                            m_Controller.gridSizeChanged(oldCount, oldRows, oldFocus, true, "CP");

                            if (panel instanceof AxialPlanPanel) {
                                AxialPlanPanel pp = (AxialPlanPanel) panel;
                                pp.m_FullCrossec = fullCross;
                                pp.m_ShowAllPanoramic = allPans;
                                pp.m_ShowPanoramic = showPan;
                                pp.m_ShowAllSagittal = allSections;
                                pp.m_ClearView = overlay;
                            }
                            outputImages.add(bir);
                            m_PanelInfos[infoc] = info.getPanelInfo(pos).clone();
                            m_PanelInfos[infoc][0] = 15;
                            infoc++;
                        }
                    }

                } else {
                    // normal getting of each info
                    BufferedImage bi = info.getShortImage(shortImg, colorImg, singleImg, pm, 0);
                    if (singleImg) {
                        int dx;
                        int dy;
                        dx = 0;
                        dy = 0;
                        if (info.isRenderer() && pans.length == 1) {
                            dx = (outputImage.getWidth() - info.getOffsetX() - bi.getWidth()) / 2;
                            dy = (outputImage.getHeight() - info.getOffsetY() - bi.getHeight()) / 2;
                        }
                        graph.drawImage(bi, info.getOffsetX() + dx, info.getOffsetY() + dy, null);
                        RxLogWriter.LOG.debug("drawSingleImage: outputImage: " + outputImage.getWidth() + "," + outputImage.getHeight()
                                + " bi: " + bi.getWidth() + "," + bi.getHeight() + " info.offset: "
                                + info.getOffsetX() + "," + info.getOffsetY());
                    } else {
                        // Separate images get their metadata from the group's first panel, in
                        // output order.
                        outputImages.add(bi);
                        m_PanelInfos[infoc] = info.getPanelInfo(0);
                        ++infoc;
                        RxLogWriter.LOG.debug("non single image, adding: bi: " + bi.getWidth() + "," + bi.getHeight());
                    }
                }
                ++c;
            }

        }

        if (singleImg) {
            // now if combine image, add them

            outputImages.add(outputImage);
            // The combined image is flagged when any group mixes scales internally or when the
            // groups' own scales differ. For example, groups with scales 1.0, 1.0 and 0.5 set the
            // flag. The flag goes into slot 8 of the first group's metadata, which describes the
            // whole image.
            boolean incoherentScale = false;
            double scale = -1;
            for (OrientationInfo oi : m_UpperPanels) {
                if (oi.hasIncoherentScale()) {
                    incoherentScale = true;
                    break;
                }
                else {
                    if (scale < 0)
                        scale = oi.m_Scale;
                    else {
                        if (scale != oi.m_Scale) {
                            incoherentScale = true;
                            break;
                        }
                    }
                }
            }
            for (OrientationInfo oi : m_LowerPanels) {
                if (oi.hasIncoherentScale()) {
                    incoherentScale = true;
                    break;
                }
                else {
                    if (scale < 0)
                        scale = oi.m_Scale;
                    else {
                        if (scale != oi.m_Scale) {
                            incoherentScale = true;
                            break;
                        }
                    }
                }
            }
            if (m_UpperPanels.size() > 0)
                m_PanelInfos[0] = m_UpperPanels.get(0).getPanelInfo(0);
            else if (m_LowerPanels.size() > 0)
                m_PanelInfos[0] = m_LowerPanels.get(0).getPanelInfo(0);
            if (m_PanelInfos[0] != null) {
                m_PanelInfos[0][8] = Boolean.valueOf(incoherentScale);
            }

        }
        // reset the label font sizes to factory settings
        SlicePanel.resetFontSizeToFactorySettings();
        return outputImages;
    }

    @Override
    protected void onCancel() {
        // Emptying the groups means later calls to getPrintablePanels or getPrintableImages find
        // nothing to return.
        m_UpperPanels.clear();
        m_LowerPanels.clear();
        super.onCancel();

    }

    /**
     * Returns the CC group's exclusion flags in range mode for CP and CA panels, and null
     * otherwise or when no CC group exists. getShortImage passes the result through
     * paintPanelImage to paintCursors.
     */
    public boolean[] getReferenceHideList(String moduleKey) {
        if (!m_SpecifyRange.isSelected())
            return null;
        if (!moduleKey.equals("CP") && !moduleKey.equals("CA"))
            return null;
        return getHideList("CC");
    }

    /**
     * The first group whose module key matches wins, and upper groups are searched first. The
     * returned array is the group's own array, not a copy.
     */
    public boolean[] getHideList(String moduleKey) {
        for (OrientationInfo info : m_UpperPanels) {
            String key = info.getModuleKey();
            if (key.equals(moduleKey))
                return info.getNotIncludedList();
        }
        for (OrientationInfo info : m_LowerPanels) {
            String key = info.getModuleKey();
            if (key.equals(moduleKey))
                return info.getNotIncludedList();
        }
        return null;
    }

    // Returns false for the panels that need their orientation labels painted per cell
    // instead of once for the whole image.
    public static boolean singleLabelPanel(String mKey) {
        // A null key counts as single-label.
        if (mKey != null && (mKey.equals("CC") || mKey.equals("PAL")
                || mKey.equals("PAR") || mKey.equals("CL") || mKey.equals("CR")))
            return false;
        return true;

    }

    /**
     * Maps module keys to the numeric panel types that are stored in slot 0 of panel metadata and
     * in the image attributes. CR and PAR both give 11, CL and PAL both give 12, and null or
     * unknown keys give 0.
     */
    public static int getPanelType(String mKey) {
        if (mKey == null) {
            return 0;
        } else if (mKey.equals("X")) {
            return 2;
        } else if (mKey.equals("Y")) {
            return 1;
        } else if (mKey.equals("Z")) {
            return 3;
        } else if (mKey.equals("PA")) {
            return 5;
        } else if (mKey.equals("PS")) {
            return 4;
        } else if (mKey.equals("PP")) {
            return 6;
        } else if (mKey.equals("CA")) {
            return 7;
        } else if (mKey.equals("CP")) {
            return 8;
        } else if (mKey.equals("CC")) {
            return 9;
        } else if (mKey.equals("TA")) {
            return 10;
        } else if (mKey.equals("CR")) {
            return 11;
        } else if (mKey.equals("CL")) {
            return 12;
        } else if (mKey.equals("PAR")) {
            return 11;
        } else if (mKey.equals("PAL")) {
            return 12;
        } else if (mKey.equals("R")) {
            return 13;
        }
        return 0;
    }

    /**
     * One group of panels shown and rendered together. It keeps the grid of selected panels, the
     * range and division settings edited through its row in the division table, and its offset in
     * the combined canvas. Its listeners write the range, row, column and division fields that
     * getShortImage reads.
     */
    public class OrientationInfo {
        /**
         * Columns (m_DimX) and rows (m_DimY) of the normal grid. oraganizeSelection shrinks them
         * to fit the selected panels.
         */
        int m_DimX;

        int m_DimY;

        boolean m_WidthVary;

        IPrintablePanel[] m_Panels;

        /**
         * One metadata array per panel, filled by getShortImage. Index 0 holds the type, 1 the
         * distance, 2 the thickness, 3 to 6 the orientation strings from storeOrientationInfo, 7
         * the scale and 8 a flag. Slot 9 holds the implant-centric mode and exists only in
         * normal-grid entries.
         */
        Object[][] m_PanelInfo;

        JToggleButton[] m_Buttons;

        /**
         * Chooses between the first and second part panel. setupOrientations clears it for groups
         * placed in the second part.
         */
        boolean m_First = true;

        boolean m_Renderer = false;

        boolean m_ScaledRenderer = true;

        // positioning data
        int m_OffsetX = 0;

        int m_OffsetY = 0;

        // Partitioning data

        int m_Rows = 1;

        int m_Cols = 1;

        /**
         * Number of images the included steps are split into. onOK sets it to the inclusion count
         * in stacks mode.
         */
        int m_Division = 1;

        String m_Range = "";

        /**
         * Follows the group's check box in the division table, and is false for type 13 groups,
         * which have no range controls.
         */
        boolean m_RangeSpecified = true;

        /**
         * One flag per available step, where true means excluded. The array starts all false, so
         * every step is included, and the range listener rewrites it.
         */
        boolean[] m_NotIncluded;

        int m_InclusionCount;

        String m_ModuleKey;

        /**
         * Scale of the first panel. m_IncoherentScale is set when any panel in the group differs
         * from it.
         */
        double m_Scale = 1;
        boolean m_IncoherentScale;

        /**
         * panels must hold at least one panel, because the key and scale come from panels[0].
         */
        OrientationInfo(IPrintablePanel[] panels, int dimX, int dimY, boolean widthVary, boolean renderer, boolean scaledRenderer) {

            this.m_DimX = dimX;
            this.m_DimY = dimY;
            this.m_WidthVary = widthVary;
            this.m_Panels = panels;
            m_PanelInfo = new Object[m_Panels.length][];
            m_Renderer = renderer;
            m_ScaledRenderer = scaledRenderer;
            m_ModuleKey = panels[0].getModuleKey();
            m_Scale = panels[0].getScale();
            for (IPrintablePanel pp : panels) {
                double scale = pp.getScale();
                if (scale != m_Scale) {
                    m_IncoherentScale = true;
                    break;
                }
            }
            int panelType = getPanelType(m_ModuleKey);

            // Type 13 (R) groups get no range controls and never take the range path.
            if (panelType != 13) {
                // now if rows/columns could be set, prepare a number selector on
                // the
                // right side in a special layout
                double voxDist;
                String ptitle = ImgPrintEditor.snapshotTypeToString(panelType);
                JLabel titleLabel = new JLabel(ptitle);
                titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

                // The number of steps is the steps below the current slice, plus the steps above
                // it, plus one. For example, a distance of 1.0 and a pixel size of 0.2 give
                // voxDist 5. With current 52 and total 200 that is 52/5 = 10 and 148/5 = 29, so
                // maxr is 40. For keys other than CC, voxDist is rounded to an int first.
                voxDist = m_Controller.getDistance(m_ModuleKey) / m_Controller.getPixelSize(m_ModuleKey); // slices
                                                                                                          // per
                                                                                                          // step
                double current = m_Controller.getCurrentSlice(m_ModuleKey);
                double total = m_Controller.getDataRange(m_ModuleKey);
                int maxr;
                if (m_ModuleKey.equals("CC"))
                    maxr = (int) (current / voxDist)
                            + (int) ((total - current) / voxDist)
                            + 1;
                else
                    maxr = (int) (current / (int) (voxDist + 0.5))
                            + (int) ((total - current) / (int) (voxDist + 0.5)) + 1;
                // check if bigger extremes
                if (maxr < 1 || maxr > 1000000)
                    maxr = 1;

                // try to get a nice rows X columns layout
                int root = (int) Math.sqrt(maxr);
                if (root == 0)
                    root = 1;

                int rows = maxr / root;
                if (rows == 0)
                    rows = 1;

                int columns = maxr / rows;
                if (columns == 0)
                    columns = 1;

                if ((columns * rows) < maxr)
                    ++columns;

                final JCheckBox rangeCheckBox = new JCheckBox(ptitle);
                m_DivisionPanelC2.add(rangeCheckBox);
                rangeCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);

                // The range field starts covering every step, "1-40" in the example above, and the
                // label beside it shows the full available range.
                String range = "1-" + maxr;
                JPanel rangep = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
                final JLabel availableRange = new JLabel("(" + range + ") ");
                final JTextField rangeTextField = new JTextField(range);
                rangeTextField.setColumns(6);
                availableRange.setAlignmentX(Component.RIGHT_ALIGNMENT);
                rangeTextField.setAlignmentX(Component.RIGHT_ALIGNMENT);
                rangep.add(rangeTextField);
                rangep.add(Box.createHorizontalStrut(1));
                rangep.add(availableRange);
                if (panelType == 8) { //show checkbox that we can export it also alone.
                    m_PanoramicReferencesEnabled = true;
                }
                if (panelType == 7) { //show checkbox that we can export it also alone.
                    m_AxialReferencesEnabled = true;
                }
                m_DivisionPanelC3.add(rangep);

                JPanel divP = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
                // The division combo offers 1 to maxr images, with index i meaning i + 1 images.
                String[] divs = new String[maxr];
                for (int i = 0; i < maxr; i++) {
                    divs[i] = Integer.toString(i + 1);
                }
                final JComboBox<String> divComboBox = new JComboBox<>(divs);
                m_DivisionPanelC4.add(divComboBox);

                divP.add(divComboBox);
                divP.add(Box.createHorizontalStrut(1));
                JLabel iwith = new JLabel(ResImg3D.L_IMAGES_WITH);
                divP.add(iwith);
                m_DivisionPanelC4.add(divP);

                final JTextField rowTextField = new JTextField(rows + "");
                rowTextField.setColumns(3);
                m_DivisionPanelC5.add(rowTextField);
                rowTextField.setAlignmentX(Component.LEFT_ALIGNMENT);

                final JTextField colTextField = new JTextField(columns + "");
                colTextField.setColumns(3);
                m_DivisionPanelC6.add(colTextField);
                colTextField.setAlignmentX(Component.LEFT_ALIGNMENT);

                final JLabel sizeLabel = new JLabel(getDivisionSize(panels[0], rows, columns));
                m_DivisionPanelC7.add(sizeLabel);
                sizeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

                JComponent[] c = {
                        titleLabel, rangeCheckBox, availableRange, rangeTextField, rangep, divComboBox, iwith, divP,
                        rowTextField, colTextField, sizeLabel
                };
                LayoutTools.makeSameSize(c, (short) 2);

                // The group's row starts enabled. Unchecking it disables every other control in
                // the row and clears m_RangeSpecified, so the group renders as a plain grid.
                rangeCheckBox.setSelected(true);

                rangeCheckBox.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        for (JComponent jc : c) {
                            if (jc instanceof JCheckBox)
                                continue;
                            jc.setEnabled(rangeCheckBox.isSelected());
                            m_RangeSpecified = rangeCheckBox.isSelected();
                        }
                    }

                });

                final int fmaxr = maxr;
                final IPrintablePanel p = panels[0];

                // All steps start included, matching the default range text.
                m_NotIncluded = new boolean[maxr];
                m_InclusionCount = maxr;
                // Parses the range text on the event thread after the edit completes, with items
                // separated by commas. "a-b" includes a through b, and a trailing "a-" includes a
                // through maxr. For example, "1-3,5" with maxr 10 includes steps 1, 2, 3 and 5, so
                // the inclusion count becomes 4.
                class RangeListener implements DocumentListener {
                    public volatile boolean dontcheck = false;

                    private void checkRange(DocumentEvent e) {

                        if (dontcheck)
                            return;

                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                String range = rangeTextField.getText();
                                RxLogWriter.LOG.debug(range);

                                m_Range = range;
                                int i = range.length();

                                boolean rangeon = false;
                                int no, firstno = -1;

                                // Every step is excluded first, so only the steps named in the
                                // text end up included.
                                for (int j = 0; j < fmaxr; j++) {
                                    m_NotIncluded[j] = true;
                                }

                                // parse the range string, e.g. "1-3,5"
                                for (int j = 0; j < i; j++) {
                                    char c = range.charAt(j);
                                    // Only a digit can start a number, and the for loop's own
                                    // increment after each scanned number moves past the separator
                                    // that follows it.
                                    if (!(Character.isDigit(c) || c == ',' || c == '-') || !Character.isDigit(c)) {
                                        continue;
                                    }

                                    String n = new String();
                                    do {
                                        // number not finished
                                        n += c;

                                        if (++j < i)
                                            c = range.charAt(j);
                                    } while (j < i && Character.isDigit(c));

                                    // now we have the next part scanned
                                    no = -1;
                                    try {
                                        no = Integer.parseInt(n);
                                    } catch (NumberFormatException nfe) {
                                        ;
                                    }

                                    // check if the number is within the available range
                                    if (no < 1 || no > fmaxr) {
                                        Toolkit.getDefaultToolkit().beep();
                                        return;
                                    }
                                    if (!rangeon) {
                                        // check if we got a range
                                        if (j < i && range.charAt(j) == '-') {
                                            firstno = no;
                                            rangeon = true;
                                            continue;
                                        }

                                        if (j == i || (j < i && range.charAt(j) == ',')) {
                                            // we finished a single entry
                                            // and we might be at end
                                            m_NotIncluded[no - 1] = false;
                                            continue;
                                        }
                                    } else {
                                        for (int k = firstno; k <= no; k++) {
                                            m_NotIncluded[k - 1] = false;
                                        }
                                        rangeon = false;
                                    }
                                }
                                if (rangeon)
                                    for (int k = firstno; k <= fmaxr; k++) {
                                        m_NotIncluded[k - 1] = false;
                                    }

                                m_InclusionCount = 0;
                                for (int j = 0; j < fmaxr; j++)
                                    if (!m_NotIncluded[j])
                                        m_InclusionCount++;

                                // Reselecting the current index makes JComboBox fire an
                                // ActionEvent, so the combo listener recomputes rows, columns and
                                // division for the new inclusion count.
                                if (m_InclusionCount > 0) {
                                    divComboBox.setSelectedIndex(divComboBox.getSelectedIndex());
                                }
                            }

                        });
                    }

                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        checkRange(e);
                    }

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        checkRange(e);
                    }

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        checkRange(e);
                    }

                }
                ;
                rangeTextField.getDocument().addDocumentListener(new RangeListener());

                // Shared by the row and column fields. Row and column values are clamped to 1
                // through nmax, where nmax = ceil(included / division), and the field that was not
                // edited is derived from the one that was. For example, with 40 included and 2
                // divisions nmax is 20, and typing 3 rows gives 20/3 = 6 columns, raised to 7
                // because 18 < 20.
                class MyDocumentListener implements DocumentListener {
                    public volatile boolean dontcheck = false;

                    private void checkRowCols(DocumentEvent e) {

                        if (dontcheck)
                            return;

                        // Deferred because this code rewrites text fields, and a Swing document
                        // cannot be changed from inside its own listener notification.
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                int rows = 1;
                                int cols = 1;

                                try {
                                    rows = Integer.parseInt(rowTextField.getText());
                                    cols = Integer.parseInt(colTextField.getText());
                                } catch (Exception ex) {
                                }

                                // check if it is a legal combination
                                int sel = divComboBox.getSelectedIndex() + 1;

                                int nmax = m_InclusionCount / sel;
                                if ((nmax * sel) < m_InclusionCount)
                                    nmax++;

                                if (rows < 1)
                                    rows = 1;
                                if (cols < 1)
                                    cols = 1;

                                if (rows > nmax)
                                    rows = nmax;
                                if (cols > nmax)
                                    cols = nmax;

                                if (e.getDocument().equals(rowTextField.getDocument())) {

                                    cols = nmax / rows;
                                    if (cols < 1)
                                        cols = 1;

                                    if ((cols * rows) < nmax)
                                        cols++;

                                } else {
                                    rows = nmax / cols;
                                    if (rows < 1)
                                        rows = 1;

                                    if ((cols * rows) < nmax)
                                        rows++;

                                }

                                // label dims
                                sizeLabel.setText(getDivisionSize(p, rows,
                                        cols));

                                // setText fires document events right away on this thread. With
                                // dontcheck set, those calls return at once instead of queueing
                                // another correction.
                                dontcheck = true;

                                final int frows = rows;
                                final int fcolumns = cols;
                                rowTextField.setText(frows + "");
                                colTextField.setText(fcolumns + "");

                                dontcheck = false;
                                m_Rows = rows;
                                m_Cols = cols;
                                m_Division = sel;

                            }

                        });
                    }

                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        checkRowCols(e);
                    }

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        checkRowCols(e);
                    }

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        checkRowCols(e);
                    }

                }
                ;
                MyDocumentListener rowcol = new MyDocumentListener();
                rowTextField.getDocument().addDocumentListener(rowcol);
                colTextField.getDocument().addDocumentListener(rowcol);

                // Division count changes are clamped to the inclusion count, so picking 6 with 4
                // included steps resets the combo to 4. The grid is then rebuilt from nmax with
                // the same square-root rule as the constructor. With no included steps the result
                // is a 1×1 grid.
                divComboBox.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        int sel = divComboBox.getSelectedIndex();
                        if (sel + 1 > m_InclusionCount) {
                            sel = m_InclusionCount - 1;
                            divComboBox.setSelectedIndex(sel);
                        }

                        sel++;
                        if (sel < 1)
                            sel = 1;

                        int nmax = m_InclusionCount / sel;
                        if (nmax * sel < m_InclusionCount)
                            nmax++;

                        int root = (int) Math.sqrt(nmax);
                        if (root == 0)
                            root = 1;

                        int rows = nmax / root;
                        if (rows == 0)
                            rows = 1;

                        int columns = nmax / rows;
                        if (columns == 0)
                            columns = 1;

                        if ((columns * rows) < nmax)
                            columns++;

                        // dontcheck stops the row and column listener from reacting to these two
                        // programmatic updates.
                        rowcol.dontcheck = true;
                        rowTextField.setText(rows + "");
                        colTextField.setText(columns + "");
                        rowcol.dontcheck = false;
                        sizeLabel.setText(getDivisionSize(p, rows, columns));
                        m_Rows = rows;
                        m_Cols = columns;
                        m_Division = sel;

                        // Several division images cannot be combined, so single-image output is
                        // disabled and separate images are selected while the division is above 1.
                        if(m_Division > 1){
                            m_RadioSingleImage.setSelected(false);
                            m_RadioSingleImage.setEnabled(false);
                            m_RadioSeparateImages.setSelected(true);
                            m_RadioSeparateImages.setEnabled(true);

                        }
                        else{
                            m_RadioSingleImage.setEnabled(true);
                            m_RadioSeparateImages.setEnabled(true);
                        }
                    }

                });

                m_Rows = rows;
                m_Cols = columns;
                m_Range = rangeTextField.getText();

                // Each new group's row starts disabled, like the rest of the table, until a range
                // or stacks mode is chosen.
                enableAllChildren(m_DivisionPanel, false);
                PanelFactory.setDockedLookAndFeel(m_DivisionPanel);
            } else {
                m_RangeSpecified = false;
            }
        }

        public String getModuleKey() {
            return m_ModuleKey;
        }

        public boolean[] getNotIncludedList() {
            return m_NotIncluded;
        }

        /**
         * Size in millimetres is pixels × count × pixel size. For example, a 400-pixel-wide panel
         * in 7 columns at 0.2 mm gives 560 mm. The result is "N/A" when the panel has no image.
         */
        private String getDivisionSize(IPrintablePanel p, int rows, int cols) {
            BufferedImage i = p.getImage(m_WysiwygOption);
            if (i != null) {
                int w = i.getWidth();
                int h = i.getHeight();
                int mmw = (int) (w * cols * m_PixelSize);
                int mmh = (int) (h * rows * m_PixelSize);

                return mmw + " \u00d7 " + mmh + " mm";
            }

            return "N/A";
        }

        /**
         * The slot is null until getShortImage has filled it for this panel.
         */
        public Object[] getPanelInfo(int panel) {

            return m_PanelInfo[panel];
        }

        public boolean hasIncoherentScale() {
            return this.m_IncoherentScale;
        }

        /**
         * Renderer groups use the first panel's image width. When scaled and not as shown, the
         * longest side is brought to m_DataDim, so an 800×600 image with m_DataDim 512 gets width
         * 512. One BORDER is added and the width is doubled for 200%. Slice groups add BORDER per
         * cell before doubling.
         */
        public int getWidth() {
            if (m_Renderer) {
                int width = m_Panels[0].getImage(m_WysiwygOption).getWidth();
                if (m_ScaledRenderer && !m_WysiwygOption) {
                    int height = m_Panels[0].getImage(m_WysiwygOption).getHeight();
                    final int scaleDim;
                    if(height > width){
                        scaleDim = height;
                    }
                    else{
                        scaleDim = width;
                    }
                    double scale = ((double) m_DataDim / (double) scaleDim);
                    width = (int) (width * scale + 0.5);
                }

                return m_ScaleOption ? 2 * width + BORDER : width + BORDER;
            }

            // check options
            int width = 0;
            // In range mode the width is m_Cols cells, each as wide as the widest included slice
            // (or the panel image) plus BORDER.
            if (m_SpecifyRange.isSelected() && m_RangeSpecified) {

                // check if we have a full render
                if (m_WidthVary) {
                    // Step positions start at the focused slice's offset within one step. For
                    // example, pixel size 0.2, current slice 52 and distance 1.0 give a focus of
                    // 10.4 mm and a start of 0.4 mm, and that first step maps to slice (0.4/0.2 +
                    // 0.5) = 2.
                    double pixelSize = m_Controller.getPixelSize(m_ModuleKey);
                    double oldpos = m_Controller.getCurrentSlice(m_ModuleKey);
                    double focuspos = pixelSize * oldpos; // now exact in
                                                          // milli meters
                    double maxpos = pixelSize * m_Controller.getDataRange(m_ModuleKey);
                    double dist = m_Controller.getDistance(m_ModuleKey);
                    int maxsteps = (int) (maxpos / dist);
                    int focusstep = (int) (focuspos / dist);
                    double pos = focuspos - (focusstep * dist);

                    if (pos < 0)
                        pos += dist;

                    int maxW = 0;
                    int w;
                    int index = 0;
                    for (int i = 0; i < m_Rows; i++) {
                        for (int j = 0; j < m_Cols; j++) {
                            if (index >= m_NotIncluded.length)
                                break;

                            if (!m_NotIncluded[index]) {
                                w = m_Controller.getSliceWidth((int) ((pos / pixelSize) + 0.5), m_ModuleKey);
                                if (w > maxW)
                                    maxW = w;
                            }

                            pos += dist;
                            ++index;
                        }
                    }
                    width = (maxW + BORDER) * m_Cols;
                } else {
                    int w = m_Panels[0].getImage(m_WysiwygOption).getWidth();
                    width = (w + BORDER) * m_Cols;
                }
            } else {
                // normal generation
                if (m_WidthVary) {

                    int rowWidth = 0;
                    int maxRowWidth = 0;

                    for (int i = 0; i < m_DimY; i++) {
                        // calculate width of each row
                        for (int j = 0; j < m_DimX; j++) {
                            int index = i * m_DimX + j;
                            if (index < m_Panels.length) {
                                rowWidth += m_Panels[index].getImage(m_WysiwygOption).getWidth() + BORDER;
                            }
                        }
                        if (maxRowWidth < rowWidth)
                            maxRowWidth = rowWidth;
                        rowWidth = 0;
                    }
                    width = maxRowWidth;
                } else {
                    width = m_DimX * (m_Panels[0].getImage(m_WysiwygOption).getWidth() + BORDER);
                }
            }

            return m_ScaleOption ? 2 * width : width;
        }

        /**
         * Mirrors getWidth. Renderer groups use the same longest-side scaling, and slice groups
         * use the first panel's height plus BORDER per row, m_Rows rows in range mode or m_DimY
         * otherwise.
         */
        public int getHeight() {
            if (m_Renderer) {
                int height = m_Panels[0].getImage(m_WysiwygOption).getHeight();
                if (m_ScaledRenderer && !m_WysiwygOption)
                {
                    int width = m_Panels[0].getImage(m_WysiwygOption).getWidth();
                    final int scaleDim;
                    if(height > width)
                        scaleDim = height;
                    else
                        scaleDim = width;
                    double scale = ((double) m_DataDim / (double) scaleDim);
                    height = (int) (height * scale + 0.5);
                }

                return m_ScaleOption ? 2 * height + BORDER : height + BORDER;
            }

            int h = 0;
            if (m_SpecifyRange.isSelected() && m_RangeSpecified) {
                // if it is panoramic or cross, ignore height variation
                int ph = m_Panels[0].getImage(m_WysiwygOption).getHeight();
                h = (ph + BORDER) * m_Rows;

            } else {
                h = m_DimY * (m_Panels[0].getImage(m_WysiwygOption).getHeight() + BORDER);
            }

            return m_ScaleOption ? 2 * h : h;
        }

        public void setFirst(boolean first) {
            this.m_First = first;
        }

        public boolean isRenderer() {
            return this.m_Renderer;
        }

        public void setOffsets(int x, int y) {
            this.m_OffsetX = x;
            this.m_OffsetY = y;
        }

        public int getOffsetX() {
            return this.m_OffsetX;
        }

        public int getOffsetY() {
            return this.m_OffsetY;
        }

        public void setButtons(JToggleButton[] buttons) {
            m_Buttons = buttons;
        }

        /**
         * Returns true when nothing is selected. Otherwise it replaces m_Panels with the selected
         * panels and reflows the grid. In range mode only the controller's focused grid panel is
         * kept. With 3 columns and 7 selected panels the grid becomes 3×3, and 2 selected become
         * one row of 2. setButtons must have run first.
         */
        public boolean oraganizeSelection() {
            Vector<IPrintablePanel> v = new Vector<>();
            int selectCnt;
            boolean noneSelected = false;
            if (m_SpecifyRange.isSelected() && m_RangeSpecified) {
                SliceView grid = m_Controller.getPanelGrid(m_ModuleKey);
                v.add(m_Panels[grid.getGridFocus()]);
            } else {
                for (int i = 0; i < m_Buttons.length; i++) {
                    if (m_Buttons[i].isSelected()) {
                        v.add(m_Panels[i]);
                    }
                }
            }

            selectCnt = v.size();
            if (selectCnt == 0) {
                noneSelected = true;
            } else {

                m_Panels = new IPrintablePanel[selectCnt];
                for (int i = 0; i < v.size(); i++)
                    m_Panels[i] = v.get(i);

                if (selectCnt <= m_DimX) {
                    m_DimX = selectCnt;
                    m_DimY = 1;
                } else {
                    m_DimY = (int) (Math.ceil(selectCnt / (double) m_DimX));
                }
            }

            return noneSelected;
        }

        /**
         * Renders the whole group into one new image sized by getWidth and getHeight, plus one
         * BORDER when separate images are wanted. It also fills m_PanelInfo. Colour takes
         * precedence over the short grayscale type. startpos is the first step index used in range
         * mode.
         */
        public BufferedImage getShortImage(boolean shortImage, boolean color, boolean singleImage, ProgressMonitor pm, int startpos) {
            int h, w;

            w = getWidth();
            h = getHeight();

            String debugStr = String.format("getShortImage() m_TotalW=%d, m_TotalH=%d, m_DataDim=%d, colorImg:%d, singleImg:%d, shortImg:%d, m_ScaleOption:%d, m_WysiwygOption:%d", m_TotalW, m_TotalH, m_DataDim,
                    color ? 1 : 0,
                    singleImage ? 1 : 0, shortImage ? 1 : 0,
                    m_ScaleOption ? 1 : 0,
                    m_WysiwygOption ? 1 : 0);
            RxLogWriter.LOG.debug(debugStr);

            if (!singleImage) {
                w += BORDER;
                h += BORDER;
            }

            BufferedImage outputImage = null;
            if (color)
                outputImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            else if (shortImage)
                outputImage = ImageTools.createGrayscaleImage(w, h, 12);
            else
                outputImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);

            Graphics2D graph = outputImage.createGraphics();
            graph.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graph.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graph.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            int index = 0;
            IPrintablePanel panel = null;
            BufferedImage image = null;
            int posX = m_ScaleOption ? 3 * BORDER / 2 : BORDER;
            int posY = m_ScaleOption ? 3 * BORDER / 2 : BORDER;
            // A renderer group yields one image with no distance or thickness and with the flag in
            // slot 8 set.
            if (m_Renderer) {
                m_PanelInfo[index] = new Object[9];
                m_PanelInfo[index][0] = getPanelType(m_ModuleKey);
                m_PanelInfo[index][1] = 0.0;
                m_PanelInfo[index][2] = 0.0;
                if (shortImage)
                    image = m_Panels[0].getImage16(m_WysiwygOption);
                else
                    image = m_Panels[0].getImage(m_WysiwygOption);
                double scale = 1.0;
                // As shown, dataDim equals the image width, so the scale works out to exactly 2.0
                // with 200% and 1.0 otherwise.
                if (m_WysiwygOption) {
                    int dataDim = m_DataDim;
                    double scaleF = m_ScaleOption ? 2.0 : 1.0;
                    dataDim = image.getWidth();
                    scale = ((double) dataDim) * scaleF / ((double) image.getWidth());
                    image = ImageTools.scaleImage(image, scale, 2);
                    w = image.getWidth() + BORDER;
                    h = image.getHeight() + BORDER;
                } else {
                    // Otherwise the image is scaled by the smaller of the two ratios so that it
                    // fits the canvas on both axes, and the leftover space is split evenly so the
                    // image sits centred.
                    double scalex2 = ((double) w) / ((double) image.getWidth());
                    double scaley2 = ((double) h) / ((double) image.getHeight());
                    double scale2 = Math.min(scalex2, scaley2);
                    if (scale2 != 1.0)
                        image = ImageTools.scaleImage(image, scale2, 2);
                    int dx = ((w - image.getWidth()) / 2);
                    int dy = ((h - image.getHeight()) / 2);
                    posX += dx;
                    posY += dy;
                }

                m_PanelInfo[index][7] = scale;
                m_PanelInfo[index][8] = true;

                graph.drawImage(image, posX, posY, null);

                graph.dispose();
            } else {

                // mmUnit is pixels per millimetre for the scale bars. For example, a pixel size of
                // 0.2 gives 5, or 10 at 200%.
                double mmUnit = m_ScaleOption ? (1.0 / m_PixelSize) * 2.0 : (1.0 / m_PixelSize);
                double scale = m_ScaleOption ? 2.0 : 1.0;
                // SlicePanel's print scale stays at 2 while this group renders and is set back to
                // 1 at the end of the branch.
                if (m_ScaleOption) {
                    SlicePanel.m_PrintScale = 2;
                }

                double pixelSize = m_Controller.getPixelSize(m_ModuleKey);
                // Short images skip the font changes here, and paintPanelImage applies them on its
                // own path.
                if (!shortImage) {
                    if (m_FontsOption) {
                        SlicePanel.setOrientationLabelSize(28f);
                        SlicePanel.setMeasurementLabelSize(24f);
                    }

                    if(m_ScaleWithVoxelSize)
                        SlicePanel.updateFontSizesBasedOnVoxelSize(pixelSize);
                }
                panel = m_Panels[0];
                int iw = panel.getImage(m_WysiwygOption).getWidth();
                int ih = panel.getImage(m_WysiwygOption).getHeight();
                if (m_ScaleOption) {
                    iw = iw * 2;
                    ih = ih * 2;
                }
                if (m_SpecifyRange.isSelected() && m_RangeSpecified) {

                    // The cell width comes from the group width, so every column gets the same
                    // average width.
                    if (m_WidthVary) {
                        // we need to mean all widths, and use mean instead the
                        // actual
                        iw = (w / m_Cols) - BORDER;
                    }

                    // deactivate generation state till generation finished
                    m_Controller.setGenerationState(Constant3D.getUIKey(m_ModuleKey), false);
                    m_Controller.setFullRangePrint(Constant3D.getUIKey(m_ModuleKey), true);

                    m_PanelInfo[index] = new Object[9];
                    m_PanelInfo[index][0] = getPanelType(m_ModuleKey);
                    m_PanelInfo[index][1] = m_Controller.getDistance(m_ModuleKey);
                    m_PanelInfo[index][2] = panel.getThickness();

                    // zeropos is the focused slice's offset within one step, so step k sits at
                    // zeropos + k × dist mm. For example, zeropos 0.4, dist 1.0 and startpos 5 put
                    // the first cell at 5.4 mm, which is slice 27 at 0.2 mm.
                    double oldpos = m_Controller.getCurrentSlice(m_ModuleKey);
                    double focuspos = pixelSize * oldpos; // now exact in
                                                          // millimeters
                    double maxpos = pixelSize * m_Controller.getDataRange(m_ModuleKey);
                    double dist = m_Controller.getDistance(m_ModuleKey);
                    int focusstep = (int) (focuspos / dist);
                    double zeropos = focuspos - (focusstep * dist);
                    if (zeropos < 0)
                        zeropos += dist;
                    double curpos = zeropos + startpos * dist;
                    if (curpos < 0)
                        curpos = 0;

                    RxLogWriter.LOG.debug("ViewSaveDlg:getShortImage:zeropos:" + (float) zeropos +
                            ":curpos:" +
                            (float) curpos + ":maxpos:" + (float) maxpos + ":focuspos:" + (float) focuspos);
                    int startindex = index;

                    int includedX = 0;
                    int includedY = 0;
                    // Each cell takes the next included step. The do-while moves curpos and index
                    // forward together over excluded steps so that positions stay aligned with the
                    // flags. The loop ends when the flag array is exhausted.
                    outLoop: for (int i = 0; i < m_Rows; i++) {
                        for (int j = 0; j < m_Cols; j++) {
                            if ((startpos + index) >= m_NotIncluded.length)
                                break outLoop;

                            boolean foundimage = false;

                            do {
                                if (!m_NotIncluded[startpos + index]) {
                                    if (pm != null) {
                                        String note = ResImg3D.MSG_GENERATING_SNAPSHOT + " " + m_ModuleKey +
                                                " " +
                                                (index + 1) + "/" + (m_Rows * m_Cols);
                                        pm.setNote(note);
                                    }
                                    // A step beyond the data range paints nothing, but posX still
                                    // advances, so its cell stays blank.
                                    if (curpos < maxpos) {
                                        // paint
                                        m_Controller.sliceChange(m_ModuleKey, curpos / pixelSize, false);
                                        // The step number passed to the panel is 1-based.
                                        panel.setFullRangePrintPosition(startpos + index + 1);
                                        if (m_FontsOption) {
                                            SlicePanel.setOrientationLabelSize(28f);
                                            SlicePanel.setMeasurementLabelSize(24f);
                                        }

                                        if(m_ScaleWithVoxelSize)
                                            SlicePanel.updateFontSizesBasedOnVoxelSize(pixelSize);
                                        paintPanelImage(panel, shortImage, color, posX, posY, scale, mmUnit,
                                                graph, m_ScaleOption, m_FontsOption, m_WysiwygOption, m_PixelSize, getReferenceHideList(panel.getModuleKey()), m_PanelInfo[startindex], m_ScaleWithVoxelSize);

                                        m_PanelInfo[startindex][7] = panel.getScale();
                                        m_PanelInfo[startindex][8] = false;
                                        // Per-cell labels are painted only for panels that
                                        // singleLabelPanel rejects. A cell is marked as the last
                                        // one when it ends the row or when the next step would
                                        // pass the data range.
                                        if (!m_WysiwygOption && !singleLabelPanel(m_ModuleKey)) {
                                            panel.paintOrientationLabels(graph, includedX, includedY,
                                                    iw + (m_ScaleOption ? 2 * BORDER : BORDER), ih + (m_ScaleOption ? 2 * BORDER : BORDER),
                                                    includedX == 0,
                                                    includedX == m_Cols - 1 || ((curpos + dist) > maxpos));
                                        }
                                        includedX++;
                                        if (includedX == m_Cols) {
                                            includedX = 0;
                                            includedY++;
                                        }
                                    }
                                    posX += iw + (m_ScaleOption ? 2 * BORDER : BORDER);
                                    foundimage = true;
                                }
                                curpos += dist;
                                ++index;
                            } while (!foundimage && (startpos + index) < m_NotIncluded.length);
                            //Add orientation labels to the entire series image
                            if (!m_WysiwygOption && singleLabelPanel(m_ModuleKey)) {
                                if (m_FontsOption) {
                                    SlicePanel.setOrientationLabelSize(28f);
                                    SlicePanel.setMeasurementLabelSize(24f);
                                }

                                if(m_ScaleWithVoxelSize)
                                    SlicePanel.updateFontSizesBasedOnVoxelSize(pixelSize);
                                panel.paintOrientationLabels(graph, w, h);
                            }
                        }
                        // Each row restarts at the left margin and moves down by one cell height
                        // plus the gap.
                        posX = m_ScaleOption ? 3 * BORDER / 2 : BORDER;
                        posY += ih + (m_ScaleOption ? 2 * BORDER : BORDER);

                    }
                    // now restore old pos
                    m_Controller.setFullRangePrint(Constant3D.getUIKey(m_ModuleKey), false);
                    m_Controller.sliceChange(m_ModuleKey, (int) oldpos, false);
                    m_Controller.setGenerationState(Constant3D.getUIKey(m_ModuleKey), true);
                } else {

                    // Normal grid cells are filled row by row with index i × m_DimX + j. Positions
                    // past the last panel still advance, leaving blank cells.
                    for (int i = 0; i < m_DimY; i++) {
                        for (int j = 0; j < m_DimX; j++) {
                            if (index < m_Panels.length) {

                                panel = m_Panels[index];
                                String moduleKey = null;
                                // The type key comes from the first panel only when it is
                                // scrollable. Otherwise it stays null and getPanelType stores 0.
                                if (m_Panels[0] instanceof IScrollablePanel)
                                    moduleKey = ((IScrollablePanel) m_Panels[0]).getModuleKey();

                                if (pm != null)
                                    pm.setNote(ResImg3D.MSG_GENERATING_SNAPSHOT + " " +
                                            moduleKey + " " + (index + 1) +
                                            "/" + m_Panels.length);
                                m_PanelInfo[index] = new Object[10];
                                m_PanelInfo[index][0] = getPanelType(moduleKey);
                                m_PanelInfo[index][1] = m_Controller.getDistance(m_ModuleKey);
                                m_PanelInfo[index][2] = m_Panels[0].getThickness();
                                m_PanelInfo[index][7] = panel.getScale();
                                m_PanelInfo[index][8] = this.m_IncoherentScale;
                                boolean implant_centric = panel.getImplantCentricMode();
                                m_PanelInfo[index][9] = implant_centric;
                                RxLogWriter.LOG.debug("ViewSaveDlg:getShortImage:ICM:" + implant_centric + ":" + panel.getClass().getName());

                                if (m_FontsOption) {
                                    SlicePanel.setOrientationLabelSize(28f);
                                    SlicePanel.setMeasurementLabelSize(24f);
                                }

                                if(m_ScaleWithVoxelSize)
                                    SlicePanel.updateFontSizesBasedOnVoxelSize(pixelSize);
                                // Implant-centric panels are painted as if shown on screen, so no
                                // accessories, scales, cursors or per-cell labels are added to
                                // them.
                                paintPanelImage(panel, shortImage, color, posX, posY, scale, mmUnit,
                                        graph, m_ScaleOption, m_FontsOption, m_WysiwygOption || implant_centric, m_PixelSize, getReferenceHideList(panel.getModuleKey()), m_PanelInfo[index], m_ScaleWithVoxelSize);
                                if (!m_WysiwygOption && !implant_centric && !singleLabelPanel(m_ModuleKey))
                                    panel.paintOrientationLabels(graph, j, i, w / m_DimX, h / m_DimY, j == 0,
                                            j == m_DimX - 1 || index == m_Panels.length - 1);

                            }
                            posX += iw + (m_ScaleOption ? 2 * BORDER : BORDER);
                            ++index;
                        }
                        posX = m_ScaleOption ? 3 * BORDER / 2 : BORDER;
                        posY += ih + (m_ScaleOption ? 2 * BORDER : BORDER);
                    }
                    //Add orientation labels to the entire series image
                    if (!m_WysiwygOption && singleLabelPanel(m_ModuleKey)) {
                        panel.paintOrientationLabels(graph, w, h);
                    }
                }
                SlicePanel.m_PrintScale = 1;
            }
            return outputImage;
        }

    }

    /*
    * Stores the orientation labels, the width/height vectors and the center point of the panel into panelInfo.
    */
    public static void storeOrientationInfo(IPrintablePanel panel, Object[] panelInfo, double scale) {
        // Expected layouts are as follows. With a CrossCubeOrientation: [0] orientation, [1]
        // direction, [2] width sign, [3] height sign and an optional [4] centre. Otherwise, when
        // [1] is an RxVector3: [1] width vector, [2] height vector and [3] centre. panelInfo needs
        // at least seven slots, and nothing is written when no labels result.
        Object[] orientation = panel.getOrientationInfo();
        if (orientation != null && orientation.length > 0) {
            String[] labels = null;
            RxVector3 uw = null;
            RxVector3 uh = null;
            Point3d uc = null;
            int c = 0;
            RxLogWriter.LOG.debug("ViewSaveDlg:storeOrientationInfo:got Orientation Info:"
                                + orientation.length);
                CubeOrientation m_Orientation = (CubeOrientation) orientation[c];
                if(m_Orientation != null){//check for null
                    if (m_Orientation instanceof CrossCubeOrientation) {
                        Object m_Dir = orientation[++c];
                        int m_WDir = (Integer) orientation[++c];
                        int m_HDir = (Integer) orientation[++c];
                        labels = m_Orientation.getLabels(m_Dir, m_WDir, m_HDir);
                        uw = new RxVector3(m_Orientation.getWidthVec(m_Dir));
                        uw = uw.scale(m_WDir);
                        uh = new RxVector3(m_Orientation.getHeightVec(m_Dir));
                        uh = uh.scale(m_HDir);
                        if (orientation.length > ++c) {
                            RxVector3 t = (RxVector3) orientation[c];
                            uc = new Point3d(t.x, t.y, t.z);
                        }
                    } else if (orientation[1] instanceof RxVector3) {
                        uw = (RxVector3) orientation[++c];
                        uh = (RxVector3) orientation[++c];
                        labels = m_Orientation.getLabels(uw, uh);
                        RxVector3 t = (RxVector3) orientation[++c];
                        uc = new Point3d(t.x, t.y, t.z);
                    }
                }

            if (labels != null) {
                panelInfo[3] = labels[1]; // w orient
                panelInfo[4] = labels[2]; // h orient

                // Without a height label, the sign of the height vector's z picks the letter, so z
                // = -1 gives "H" and z ≥ 0 gives "F".
                if (labels[2] == null) {
                    if (uh.z >= 0)
                        panelInfo[4] = new String("F");
                    else
                        panelInfo[4] = new String("H");
                }

                // Vectors are stored as "x;y;z" text. Slot 6 becomes "height vector:centre", for
                // example "0.0;0.0;1.0:10.0;20.0;30.0", with the centre multiplied by scale.
                panelInfo[5] = new String(uw.x + ";" + uw.y + ";" + uw.z); // w vector
                panelInfo[6] = new String(uh.x + ";" + uh.y + ";" + uh.z); // h vector
                uc.scale(scale);
                panelInfo[6] = (String) panelInfo[6] + new String(":" + uc.x + ";" + uc.y + ";" + uc.z);
            }
        }

    }

    /**
     * Stores the snapshot type, the distance, the thickness and the orientation info as attributes of a
     * {@link CImage}.
     *
     * @param cimage
     *            the image
     * @param info
     *            the panel info as filled by the snapshot generation
     **/

    public static void storeOrientationInfoToImage(CImage cimage, Object[] info) {

        // Slots 0 to 2 are cast to Integer and Double, so they must hold those types. Slot 6 is
        // split at ":" into two attributes, the height vector and the scaled centre written by
        // storeOrientationInfo.
        int snaptype = (Integer) info[0];
        cimage.replaceAttribute(190, snaptype);
        cimage.replaceAttribute(192, ((Double) info[1]).doubleValue());
        cimage.replaceAttribute(191, ((Double) info[2]).doubleValue());

        if (info.length > 3)
            cimage.replaceAttribute(195, (String) info[3]);
        if (info.length > 4)
            cimage.replaceAttribute(196, (String) info[4]);
        if (info.length > 5 && info[5] != null)
            cimage.replaceAttribute(197, (String) info[5]);
        if (info.length > 6 && info[6] != null) {
            String[] corners = ((String) info[6]).split(":");
            if (corners.length > 0)
                cimage.replaceAttribute(198, corners[0]);
            if (corners.length > 1)
                cimage.replaceAttribute(207, corners[1]);
        }
    }

    /**
     * Draws one panel at posX, posY on graph with its accessories, scale bars and cursors. When
     * shortImage is set, the panel and its overlays are first drawn into a 16-bit scratch image
     * and then copied into a grayscale image, which is what gets drawn. The orientation data is
     * stored into panelInfo before drawing.
     */
    public static void paintPanelImage(IPrintablePanel panel, boolean shortImage, boolean color, int posX, int posY, double scale, double mmUnit, Graphics2D graph,
            boolean scaleOption, boolean fontsOption, boolean wysiwygOption, double pixelSize, boolean[] referenceHideList, Object[] panelInfo, boolean scaleWithVoxelSize) {


        BufferedImage image = null;
        if (shortImage)
            image = panel.getImage16(wysiwygOption, scaleOption);
        else
            image = panel.getImage(wysiwygOption, scaleOption);
        int w, h;

        storeOrientationInfo(panel, panelInfo, scale);

        w = image.getWidth();
        h = image.getHeight();

        Graphics2D bg2 = graph;
        BufferedImage simage = null;
        short[] ddata = null;
        short[] bbdata = null;

        graph.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graph.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graph.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        if (shortImage) {
            BufferedImage bulle = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
            bg2 = bulle.createGraphics();
            bg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            bg2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            bg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            bbdata = ImageTools.getArray16(bulle);

            simage = ImageTools.createGrayscaleImage(w, h + BORDER, 12);
            ddata = ImageTools.getArray16(simage);
            DataBuffer db = image.getRaster().getDataBuffer();

            // 16-bit data is multiplied by 16 into the scratch buffer, with values above 65535
            // stored as -1 (all bits set). For example, 1000 becomes 16000. Integer images are
            // drawn in and converted by Java2D.
            if (db instanceof DataBufferUShort) {
                short[] data = ((DataBufferUShort) db).getData();
                for (int ij = 0; ij < data.length; ij++) {
                    int v;
                    v = (data[ij] & 0xFFFF) * 16;
                    if (v <= 65535 && v >= 0)
                        bbdata[ij] = (short) v;
                    else
                        bbdata[ij] = (short) -1;
                }

            } else if (db instanceof DataBufferInt) {
                bg2.drawImage(image, 0, 0, null);
            }

            // A fresh Graphics is used for the overlays. With large fonts its font is doubled and
            // the label sizes are set to 28 and 24.
            bg2 = bulle.createGraphics();
            bg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            bg2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            bg2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            if (fontsOption) {
                final float fs = bg2.getFont().getSize();
                bg2.setFont(bg2.getFont().deriveFont(2 * fs));
                SlicePanel.setOrientationLabelSize(28f);
                SlicePanel.setMeasurementLabelSize(24f);
            }

            if (scaleWithVoxelSize)
                SlicePanel.updateFontSizesBasedOnVoxelSize(pixelSize);
        }
        // Short images get their overlays at (0,0) of the scratch image and are placed at posX,
        // posY only when copied back at the end.
        int cposX = posX;
        int cposY = posY;
        if (!shortImage) {
            bg2.drawImage(image, posX, posY, null);
        } else {
            cposX = 0;
            cposY = 0;
        }
        if (!wysiwygOption) {
            panel.paintAccessories(bg2, cposX, cposY, true, color);

            panel.paintScaleX(bg2, 0, cposX, cposY + h - 1, w - 1, scale, color, mmUnit, true);
            // The vertical scale length is the height in millimetres, using half the height at
            // 200% because the image is doubled. For example, h = 800 at 200% with 0.2 mm gives
            // 400 × 0.2 = 80.
            panel.paintScaleY(bg2, (int) (((scaleOption) ? h/2 : h) * pixelSize + 0.5), cposX, cposY, h - 1, scale, color, mmUnit, true);
            panel.paintCursors(bg2, SlicePanel.m_PrintScale, cposX, cposY, true, color, referenceHideList);
        }



        if (shortImage) {
            bg2.dispose();
            // Dividing by 16 undoes the earlier widening, so 16000 returns to 1000. Overlay pixels
            // painted at full 16-bit white become 65535 / 16 = 4095, and anything outside 0 to
            // 4095 is also stored as 4095.
            for (int ij = 0; ij < bbdata.length; ij++) {
                int v;
                v = (bbdata[ij] & 0xFFFF) / 16;
                if (v <= 4095 && v >= 0)
                    ddata[ij] = (short) v;
                else
                    ddata[ij] = (short) 4095;
            }
            graph.drawImage(simage, posX, posY, null);
        }

    }

    /*
     * Returns the panels of all upper and lower groups as a list.
     */
    public List<IPrintablePanel> getPrintablePanels() {
        // After getPrintableImages this lists only the panels that stayed selected, and after
        // onCancel it is empty.
        List<IPrintablePanel> panels = new ArrayList<>();

        if (m_UpperPanels != null) {
            for (OrientationInfo oi : m_UpperPanels) {
                if (oi.m_Panels != null) {
                    for (IPrintablePanel ipp : oi.m_Panels) {
                        panels.add(ipp);
                    }
                }
            }
        }

        if (m_LowerPanels != null) {
            for (OrientationInfo oi : m_LowerPanels) {
                if (oi.m_Panels != null) {
                    for (IPrintablePanel ipp : oi.m_Panels) {
                        panels.add(ipp);
                    }
                }
            }
        }

        return panels;
    }

    /**
     * Registers the callback run by the save-as-defaults button. Without one, that button does
     * nothing.
     */
    public void setAsDefaultPressed(Consumer<Void> callback) {
        this.setAsDefaultConsumer = callback;
    }

}
