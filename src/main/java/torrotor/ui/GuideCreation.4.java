/*
 * Enters and leaves an interactive surgical-guide design mode on a 3D renderer panel that must
 * show exactly one dental scan model. Entering with archMode(true, ...) counts the visible dental
 * models, builds a voxel cube from the first one, loads per-user guide parameters, builds a
 * seven-step options dialog, and switches the raytracing panel into guide drawing state. Leaving
 * with archMode(false, ...) reverses those renderer changes later on the Swing thread and inserts
 * any exported guide mesh into the scene. The fields are the state that the dialog's listeners
 * share with the guide helpers they call: millimeter parameters, the voxel resolution, the
 * insertion direction, the selected triangles, and backups taken on entry and restored on exit.
 * Preview and Create share one action that computes the guide on a background thread, and Create
 * only differs by setting m_FinalFlag first.
 */
package torrotor.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.LinkedList;
import java.util.Vector;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Geometry;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeListener;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.ui.IncrementPanel;
import belsatec.ui.PanelFiFo;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.IRxTextFieldListener;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;
import torrotor.implant.SectionUI;
import torrotor.module.ImageController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import cyrerex.ImageFactory;
import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import solmetra.types.CUser;

/**
 * One instance holds a whole guide-design session. archMode(true, ...) must run before any dialog
 * listener fires, because every listener reads the renderer, dialog and text-field fields that
 * entry assigns.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener, EventHandler<KeyEvent> {

    IRxApplication m_App;
    RendererPanelRT m_RendererPanel;
    AbstractUI m_UI;
    ImageController m_ImageController;
    OptionsDialog m_OptionsDialog;
    JPanel m_Layout;

    /**
     * Direction the guide is inserted along. The automatic button sets it from
     * getAveImplantOrientation, and entry does the same on the Swing thread. Its z sign then picks
     * the arch radio button: z > 0 selects Maxilla, and zero or a negative z selects Mandible.
     */
    Vector3d m_InsertionDirection;
    /**
     * Voxel edge length in millimeters, used to turn millimeter depths into voxel counts for the
     * raytracing panel. The quality combo sets it to 0.2, 0.15 or 0.1 for indices 0, 1 and 2, so
     * the default of 0.15 matches the combo's preselected index 1.
     */
    float GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.15f;
    /**
     * Guide parameters in millimeters. Entry replaces the thickness, both gaps, the strut diameter
     * and the holder wall thickness with per-user settings, and a final build passes them to
     * saveUsedParametersToSettings.
     */
    float guide_thickness = 2.0f;
    float guide_gap = 0.13f;
    float guide_sleeve_gap = 0.07f;
    float strut_diameter = 2.0f;
    /**
     * Depth limit in millimeters for material removal, clamped to 0..300 by the depth field
     * parser. The renderer receives it divided by GUIDE_AND_SPLINT_VOXEL_RESOLUTION, so 300 mm at
     * 0.15 mm per voxel becomes 2000 voxels.
     */
    float removal_depth = 300.00f;
    float holder_wall_thickness = 2.0f;
    /**
     * Sleeve holder dimensions with 32 slots each. Slot 0 seeds the holder text fields when the
     * dialog is built. The displayed height and distance are the base value minus the matching
     * _extra entry.
     */
    float[] collar_diam_inner = new float[32];
    float[] collar_diam_outer = new float[32];
    float[] collar_height = new float[32];
    float[] collar_height_extra = new float[32];
    float[] collar_offset = new float[32];
    float[] collar_offset_extra = new float[32];
    /**
     * Backs the entries of implant_selection. When it holds more than one entry at the end of
     * entry, the combo's second item is preselected.
     */
    LinkedList<String> implant_list = new LinkedList<>();

    IncrementPanel diameterIncPanel;
    IncrementPanel heightIncPanel;
    IncrementPanel offsetIncPanel;

    /**
     * When selected, this toggle disables the increment panels for inner diameter, height and
     * distance. The wall thickness increment panel stays usable.
     */
    JToggleButton lockValues;
    /**
     * Transparency mix read from the raytracing panel just before entry sets the session value of
     * 64.
     */
    int m_BackupTransparencyMix;
    /**
     * Together with m_preSelectedImplantId, lets exit switch centric view back on for the implant
     * that was current when the session started.
     */
    boolean m_centricWasOn = false;
    int m_preSelectedImplantId = 0;

    JProgressBar m_Progress;
    JRadioButton maxilla;
    JRadioButton mandible;
    JRadioButton normal_quality;
    JRadioButton high_quality;
    JCheckBox blurGuide;
    JCheckBox autoTrim;
    JCheckBox exportModel;
    JCheckBox optimizeModel;
    JCheckBox generateReport;
    JCheckBox exportTo3DPrint;
    JCheckBox allowUnconnected;
    JCheckBox removeArea;
    JCheckBox toothExtraction;
    JCheckBox m_useInnerSurface;
    JToggleButton showButton;
    JToggleButton hideButton;
    JToggleButton m_SetMaterialMode;
    JToggleButton m_SetStrutMode;
    JCheckBox m_RemoveLimitCB;
    JButton m_UndoGuide;
    JButton m_RedoGuide;
    JButton m_ResetGuide;
    JButton m_EditText;
    RxDialog text_dialog;
    JButton previewButton;
    JButton createButton;

    boolean m_ExtractionInUse = false;
    /**
     * Millimeters per voxel of the cube built from the dental model. It scales model coordinates
     * into voxel units for the bounding box, and a value above 0.2001 produces a coarse-volume
     * warning.
     */
    float pixelsize;
    double gen_scale = 1.0;
    /**
     * Cleared by the area reset and before each recomputation in a non-final preview;
     * calcTransformedCoords is then called to rebuild it.
     */
    Point3f[] transformed_coords;
    /**
     * If this is null and guideParams has no voxelb data, Cancel leaves the mode without asking
     * for confirmation.
     */
    float m_ColorBackup[];
    /**
     * The area reset sets this to null. A non-final preview keeps the same array reference across
     * the calcTransformedCoords call.
     */
    byte[] m_SelectedTriangles;
    /**
     * Set to true whenever the area fill, material removal or support-bar toggle is clicked, even
     * when the toggle is turned off. Midline drawing sets it to false.
     */
    boolean m_FillMode;
    /**
     * The Create button sets this to true. While it is true, the preview action skips the
     * confirmation prompt and the removal revert, and it ends by saving settings and leaving the
     * mode.
     */
    boolean m_FinalFlag = false;
    /**
     * When non-null at exit, the file's bytes are read on a helper thread and inserted into the
     * scene as an STL mesh.
     */
    File m_OutputFile = null;
    RxTextField diam_inner;
    RxTextField wall_thickness;
    RxTextField height;
    RxTextField offset;
    RxTextField gap;
    RxTextField m_SleeveGapTF;
    RxTextField m_ThicknessTF;
    RxTextField m_StrutDiamTF;
    RxTextField m_RemoveDepthTF;
    JToggleButton m_RoundTypeTB;
    JToggleButton m_SquareTypeTB;
    JComboBox printer_selection;
    JComboBox implant_selection;
    /**
     * Background color saved on entry, before the dark-mode color replaces it, and written back by
     * the exit path.
     */
    Color old_rend_color;
    /**
     * While true, the holder text-field listener ignores changes, so the fields can be refilled
     * without reparsing parameters or rebuilding sleeves.
     */
    boolean index_selection = false;
    /**
     * Holds getAllowControlling() as it was on entry, read just before controlling is switched off
     * for the session.
     */
    boolean allow_controlling_restore_value = true;
    IBaseProxy m_baseProxy;
    private CUser m_currentUser;

    /**
     * Declared final, so it is never null. Cancel treats a null voxelb inside it as meaning that
     * no guide has been computed yet.
     */
    final GuideParams guideParams = new GuideParams();

    /**
     * With m_Transform, passed to calcTransformedCoords when a non-final preview finishes.
     */
    IndexedTriangleArray m_TriangleArray;
    Transform3D m_Transform;

    double error = 0.0;
    /**
     * Enters guide mode when on is true and leaves it when on is false. It returns true only after
     * a successful entry. It returns false when there is no renderer panel, on every exit, and
     * when the number of visible dental models is not exactly one. isCancel matters only on exit,
     * where a cancelled exit skips the guide report. Exit releases the licensed feature at once
     * but defers all renderer restoration to the Swing thread, so callers get the return value
     * before the scene is restored.
     */
    public boolean archMode(boolean on, boolean isCancel) {
        if (m_RendererPanel == null) {
            return false;
        }
        if (on) {


            // The current allow-controlling flag is kept before the cube rotation tool and
            // controlling are both turned off for the session.
            allow_controlling_restore_value =
                    m_RendererPanel.getRayTracingPanel().getAllowControlling();

            m_RendererPanel.getCubeRenderer().enableRotationTool(false);
            m_RendererPanel.getRayTracingPanel().setAllowControlling(false);

            // This cast runs on every entry, so entry requires m_UI to be a SectionUI. If there is
            // no implant plan model, the centric flag is cleared so that exit does not try to
            // re-enable centric view.
            if ( ((SectionUI) m_UI).m_Controller.getImplantPlanModel() != null ) {
                m_centricWasOn = ((SectionUI) m_UI).m_Controller.getImplantPlanModel().centricViewModeOn();

                // When centric view was on, the current implant's id is stored for reactivation on
                // exit. If no implant is current, the flag is cleared, so exit leaves centric view
                // off instead of activating a stale id. Either way, centric view is switched off
                // here.
                if ( m_centricWasOn  ) {

                    // Disable centric view for implant plan.
                    if ( ((SectionUI) m_UI).m_Controller.getImplantPlanModel().getCurrentImplant() != null ) {
                        m_preSelectedImplantId = ((SectionUI) m_UI).m_Controller.getImplantPlanModel().getCurrentImplant().getImplantId();
                    } else {
                        m_centricWasOn = false;
                    }
                    ((SectionUI) m_UI).m_Controller.setCentricViewMode(((SectionUI) m_UI).getUIKey(), false, false);

                }

                {
                    // Every entry that has a plan model turns guide visibility off in the implant
                    // plan for the id array {0}.
                    int[] ids = {0};
                    ((SectionUI) m_UI).m_Controller.getImplantPlanModel().setImplantGuideVisibility(ids, false);
                }

            } else {
                m_centricWasOn = false;
            }
        }

        if (!on) {
            // The licensed feature is released right away, before the deferred restore below has
            // run.
            m_App.releaseLicensedFeature(159);
        }
        if (!on) {
            // The restore runs later on the Swing thread. It clears draw buffers, reverts and
            // disposes the options dialog, and resets the raytracing panel's draw mode, smoothing,
            // smoothed data, removal depth, cursor type and guide flag. Only after that are the
            // sleeves removed and the colors and render values restored. The removal depth goes
            // back to 2000 voxels, the same value entry sets.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    m_RendererPanel.m_RayTracingPanel.clearDrawBuffers();
                    if (m_OptionsDialog != null) {
                        // The null check covers sessions where entry returned before the dialog
                        // was created. Revert runs before dispose so the dialog's changes are
                        // undone while it still exists.
                        m_OptionsDialog.revert();
                        m_OptionsDialog.dispose();
                    }
                    // Puts back the background color saved in old_rend_color before draw mode is
                    // switched off.
                    m_RendererPanel.m_RayTracingPanel.m_BGColor = old_rend_color;
                    m_RendererPanel.m_RayTracingPanel.setDrawMode(false, false, false, false, false, false,  GuideCreation.this, false);
                    m_RendererPanel.m_RayTracingPanel.setSmoothing(false, false);
                    m_RendererPanel.m_RayTracingPanel.getRayTracerData().clearSmoothedData();
                    m_RendererPanel.m_RayTracingPanel.setRemovalDepth(2000.0f);
                    m_RendererPanel.m_RayTracingPanel.setDrawCursorType(0);
                    m_RendererPanel.m_RayTracingPanel.m_CalledFromGuide = false;
                    m_RendererPanel.getCubeRenderer().removeSleeves();
                    setOriginalColors();

                    m_RendererPanel.showAnnotationOverlay(true);

                    // The crop and the saved render values for panel 0 are restored before
                    // updateRendSliderValues and updateRendValues run. This order makes the
                    // sliders show the restored values instead of the guide preview preset.
                    m_RendererPanel.resetCropRawImage();
                    m_ImageController.restoreSavedRendValuesForPanel(0,m_RendererPanel);


                    m_UI.updateRendSliderValues();
                    m_UI.updateRendValues();

                    m_RendererPanel.updateViewOperations();
                    m_RendererPanel.updateJava3D();

                    // Centric view is re-enabled only if it was on at entry and an implant was
                    // current then. In that case the saved implant is activated and the
                    // orientation is realigned to its overlay model.
                    if ( m_centricWasOn  ) {
                        ((SectionUI) m_UI).m_Controller.setCentricViewMode((((SectionUI) m_UI).getUIKey()), true, false);
                        ((SectionUI) m_UI).m_Controller.activateImplant(m_preSelectedImplantId);
                        ((SectionUI) m_UI).m_Controller.setOrientationAccordingToCurrentOverlayModel(((SectionUI) m_UI).getUIKey(), true);
                    }

                    // enableRestoreR(true) undoes the enableRestoreR(false) from entry, and then
                    // the panels are restored.
                    m_UI.enableRestoreR(true);
                    m_UI.restorePanels();

                    // Insert the exported guide model into the scene.
                    if (m_OutputFile != null) {
                        // The mesh is read and inserted on a separate thread, but the Swing thread
                        // waits for it with join for up to 30000 ms. If loading takes longer, the
                        // restore continues and the insertion completes on its own. Read or insert
                        // failures are only logged. The mesh color is RGB 20,160,250.
                        try {
                            Thread insertStlThread = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        insertSTL(FileTools.readAsBytes(m_OutputFile), new Color(20,160,250).getRGB(), 10.0, 10.0);
                                        m_RendererPanel.updateJava3D();
                                    } catch (Exception ex) {
                                        RxLogWriter.LOG.error(ex);
                                    }
                                }
                            });
                            insertStlThread.start();
                            insertStlThread.join(30000l);
                        } catch (InterruptedException ex) {
                            RxLogWriter.LOG.catching(ex);
                        }
                    }
                    // The report button is pressed only on an exit that is not a cancel, when
                    // generateReport is checked and m_UI is a SectionUI. A cancelled exit skips
                    // the report even if the box is checked.
                    if (!isCancel) {
                        if ((generateReport.isSelected()) && (m_UI instanceof SectionUI)) {
                            ((SectionUI)m_UI).pressGuideReportButton();
                        }
                    }
                }
            });
            // Exit always returns false, before the deferred restore has run.
            return false;
        }

        // Render values for panel 0 are saved before any checks, so that exit can bring them back
        // with restoreSavedRendValuesForPanel.
        m_ImageController.saveCurrentRendValues(0);

        // Counts visible dental models. Exactly one is required, because the voxel cube and the
        // bounding box are both built from the first visible dental model found. For example, a
        // scan plus a second visible scan gives a count of 2, which produces the second error
        // dialog and no session.
        int shapes = 0;
        for (ControlledOverlay3D c : m_RendererPanel.getCubeRenderer().getControlledShapes()) {
            if (c instanceof ControlledOverlay3D) {
                if ((c.isDentalModel()) && (c.isVisible()))
                {
                    shapes++;
                    RxLogWriter.LOG.debug("GuideCreation:"+c.getName()+":"+shapes);
                }
            }
        }

        if (shapes < 1) {
            javax
                .swing.JOptionPane
                .showMessageDialog(m_App
                        .getMainFrame(),
                        ResImg3D.MSG_GUIDE_ONE_SCAN_NEEDED,
                        ResImg3D.ERR_GUIDE_ONE_SCAN_NEEDED,
                        javax
                                    .swing.JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (shapes > 1) {
            javax
                    .swing.JOptionPane
                    .showMessageDialog(m_App
                                    .getMainFrame(),
                            ResImg3D.MSG_GUIDE_MORE_THAN_ONE_SCAN,
                            ResImg3D.ERR_GUIDE_MORE_THAN_ONE_SCAN,
                            javax
                                    .swing.JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // A new options dialog is built on every entry, and exit disposes it. Entry fills m_Layout
        // step by step below, and the dialog is positioned at the end.
        m_OptionsDialog = new OptionsDialog(
                m_App.getMainFrame(), ResImg3D.L_CREATE_GUIDE + " ", false,
                false, true);
        m_OptionsDialog.setResizable(false);

        m_Layout = new JPanel();
        m_Layout.setOpaque(false);
        m_Layout.setLayout(new BoxLayout(m_Layout, BoxLayout.Y_AXIS));
        m_Layout.setBackground(LAFConstants.grey7);

        Border inner = new RoundedBorder(10,1.5f,LAFConstants.TOOLBAR_BORDER_DARK);
        Border outer  = BorderFactory.createEmptyBorder(0, 3, 0, 2);
        m_Layout.setBorder(BorderFactory.createCompoundBorder(outer,inner));

        final JPanel drawingPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        drawingPanel.setOpaque(false);
        // Fill draw mode button.
        final JToggleButton setAreaDrawMode = new JToggleButton(ResImg3D.L_DRAW_GUIDE_AREA);
        setAreaDrawMode.setOpaque(false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(setAreaDrawMode,false);
        drawingPanel.add(Box.createVerticalStrut(8));
        final JPanel drawingPanelInner = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        drawingPanelInner.setOpaque(false);
        final JPanel drawingPanelInnerX = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        drawingPanelInnerX.setOpaque(false);
        drawingPanelInner.add(drawingPanelInnerX);
        drawingPanelInnerX.add(setAreaDrawMode);
        belsatec.tools.UsageTrackingTools.register(setAreaDrawMode, "ResImg3D.L_DRAW_GUIDE_AREA", "GuideCreation");
        JPanel drawingPanelInnerX2 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        drawingPanelInnerX2.setOpaque(false);
        drawingPanelInner.add(Box.createVerticalStrut(8));
        drawingPanelInner.add(drawingPanelInnerX2);

        // removeArea and toothExtraction pass their selected state to the raytracing panel on
        // every change event. Because of this, the remove and extraction modes follow the
        // checkboxes even while area drawing is already active.
        removeArea = new JCheckBox(ResImg3D.L_GUIDE_REMOVE);
        removeArea.setSelected(false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(removeArea,false);
        drawingPanelInnerX2.add(removeArea);
        toothExtraction= new JCheckBox(ResImg3D.L_GUIDE_TOOTH_EXTRACTION);
        toothExtraction.setSelected(false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(toothExtraction,false);
        drawingPanelInnerX2.add(Box.createHorizontalStrut(8));
        drawingPanelInnerX2.add(toothExtraction);
        // A ChangeListener on a button fires on any model change, including rollover and press, so
        // the same selected state can be sent to the panel several times.
        toothExtraction.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                AbstractButton abstractButton = (AbstractButton) changeEvent.getSource();
                ButtonModel buttonModel = abstractButton.getModel();
                m_RendererPanel.m_RayTracingPanel.setDrawAreaExtractionMode(buttonModel.isSelected());
            }
        });

        // Remove mode.
        removeArea.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                AbstractButton abstractButton = (AbstractButton) changeEvent.getSource();
                ButtonModel buttonModel = abstractButton.getModel();
                m_RendererPanel.m_RayTracingPanel.setDrawAreaRemoveMode(buttonModel.isSelected());
            }
        });
        belsatec.tools.UsageTrackingTools.register(removeArea, "ResImg3D.L_GUIDE_REMOVE", "GuideCreation");

        // Enable fill draw mode.
        setAreaDrawMode.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Turning area drawing on or off also passes the current remove and extraction
                // checkbox states into setDrawMode, with this session as the draw listener.
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setAreaDrawMode.isSelected(), true, removeArea.isSelected(), false, false,  toothExtraction.isSelected(), GuideCreation.this, true);
                m_FillMode = true;
            }
        });

        drawingPanel.add(drawingPanelInner);

        // Enable freehand draw mode for central axis.
        final JToggleButton setDrawMode = new JToggleButton("Draw Guide Midline");
        setDrawMode.setOpaque(false);
        setDrawMode.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Midline drawing uses the same setDrawMode call with all other mode flags false
                // and this session as the listener.
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setDrawMode.isSelected(), false, false, false,false,  false,  GuideCreation.this, true);
                m_FillMode = false;
            }
        });
        belsatec.tools.UsageTrackingTools.register(setDrawMode, "Draw Guide Midline", "GuideCreation");
        belsatec.uikit.PanelFactory.createRoundShadedBorder(setDrawMode,false);

        final javax.swing.JButton resetDrawMode = new JButton(ResImg3D.L_RESET_GUIDE_AREA);
        resetDrawMode.setOpaque(false);
        // Reset turns off both draw toggles and drawing itself, discards the selected triangles
        // and the extraction flag, and recomputes the insertion with calcInsertion(false). It then
        // updates the scene and disables the modify tools until the next preview.
        // transformed_coords is cleared last, so the next recomputation starts from nothing.
        resetDrawMode.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                setDrawMode.setSelected(false);
                setAreaDrawMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel
                    .setDrawMode(
                            setDrawMode
                            .isSelected(),
                            false, false, false, false, false, GuideCreation.this, true);
                m_SelectedTriangles = null;
                m_ExtractionInUse = false;
                calcInsertion(false);
                m_RendererPanel.updateJava3D();
                enableModifyTools(false);
                transformed_coords = null;
            }
        });
        belsatec.tools.UsageTrackingTools.register(resetDrawMode, "ResImg3D.L_RESET_GUIDE_AREA", "GuideCreation");
        belsatec.uikit.PanelFactory.createRoundShadedBorder(resetDrawMode,false);
        drawingPanelInnerX.add(Box.createHorizontalStrut(8));
        drawingPanelInnerX.add(resetDrawMode);
        final JPanel insertionPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        insertionPanel.setOpaque(false);
        final JPanel insertionPanelInner = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        insertionPanelInner.setOpaque(false);
        final javax.swing.JButton setInsertion = new JButton(ResImg3D.L_SET_INSERTION_MANUALLY);
        setInsertion.setOpaque(false);
        // Manual insertion calls calcInsertion(true) and then reads m_InsertionDirection as that
        // call leaves it. A z above zero selects Maxilla and anything else selects Mandible; for
        // example, z = -0.3 selects Mandible.
        setInsertion.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_OptionsDialog.setCursor(java.awt.Cursor
                    .getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                calcInsertion(true);
                m_RendererPanel.updateJava3D();
                m_OptionsDialog.setCursor(java.awt.Cursor
                    .getDefaultCursor());
                if (m_InsertionDirection.z > 0.0f) {
                    maxilla.setSelected(true);
                } else {
                    mandible.setSelected(true);
                }
            }
        });
        belsatec.tools.UsageTrackingTools.register(setInsertion, "ResImg3D.L_SET_INSERTION_MANUALLY", "GuideCreation");
        belsatec.uikit.PanelFactory.createRoundShadedBorder(setInsertion,false);
        insertionPanel.add(Box.createVerticalStrut(8));
        insertionPanel.add(insertionPanelInner);
        insertionPanelInner.add(setInsertion);
        final javax.swing.JButton autoInsetion = new JButton(ResImg3D.L_SET_INSERTION_AUTOMATICALLY);
        autoInsetion.setOpaque(false);
        // Automatic insertion first replaces the direction with getAveImplantOrientation and then
        // calls calcInsertion(false). The arch radio is chosen from the z sign the same way as in
        // the manual case.
        autoInsetion.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_OptionsDialog.setCursor(java.awt.Cursor
                    .getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                m_InsertionDirection = getAveImplantOrientation();
                calcInsertion(false);
                m_RendererPanel.updateJava3D();
                m_OptionsDialog.setCursor(java.awt.Cursor
                    .getDefaultCursor());
                if (m_InsertionDirection.z > 0.0f) {
                    maxilla.setSelected(true);
                } else {
                    mandible.setSelected(true);
                }
            }
        });
        belsatec.tools.UsageTrackingTools.register(autoInsetion, "ResImg3D.L_SET_INSERTION_AUTOMATICALLY", "GuideCreation");
        belsatec.uikit.PanelFactory.createRoundShadedBorder(autoInsetion,false);
        insertionPanelInner.add(Box.createHorizontalStrut(8));
        insertionPanelInner.add(autoInsetion);

        m_useInnerSurface = new JCheckBox(ResImg3D.L_GUIDE_USE_DENTURE);
        m_useInnerSurface.setSelected(false);
        // Checking the box inverts the model with invertModel, and unchecking it restores the
        // model with invertRestoreOriginal. In both cases the insertion-direction triangle
        // coloring is recomputed afterwards, so the coloring always follows the surface currently
        // in use.
        m_useInnerSurface
            .addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(
                        ItemEvent e) {
                    if (m_useInnerSurface
                        .isSelected()) {
                        m_OptionsDialog.setCursor(java.awt.Cursor
                            .getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                        invertModel();
                        m_OptionsDialog.setCursor(java.awt.Cursor
                            .getDefaultCursor());
                    } else {
                        invertRestoreOriginal();
                    }
                    calcInsertionDirectionTriangleColoring();
                }
            });
        insertionPanel.add(m_useInnerSurface);
        belsatec.tools.UsageTrackingTools.register(m_useInnerSurface, "Use denture model", "GuideCreation");
        final JPanel guideOptionsPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        guideOptionsPanel.setOpaque(false);
        maxilla = new JRadioButton("Maxilla");
        mandible = new JRadioButton("Mandible");
        ButtonGroup bg = new ButtonGroup();
        bg.add(maxilla);
        bg.add(mandible);
        // Mandible is the default until an insertion direction is computed. The deferred entry
        // step computes a direction but does not change this radio.
        mandible.setSelected(true);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(maxilla,false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(mandible,false);
        guideOptionsPanel.add(Box.createVerticalStrut(8));
        JPanel radios = new JPanel();
        radios.setOpaque(false);
        radios.setLayout(new BoxLayout(radios, BoxLayout.X_AXIS));
        radios.add(maxilla);
        radios.add(mandible);
        radios.setAlignmentX(Component.LEFT_ALIGNMENT);
        radios.setAlignmentY(Component.TOP_ALIGNMENT);
        final JCheckBox removeUnderCuts = new JCheckBox("Remove undercuts");
        removeUnderCuts.setSelected(true);
        belsatec.uikit.PanelFactory
                .createRoundShadedBorder(removeUnderCuts, false);
        belsatec.tools.UsageTrackingTools.register(removeUnderCuts, "Remove undercuts",
                "GuideCreation");

        // Only the first visible dental model is voxelized; the break stops the loop there. The
        // quality combo repeats this same scan when the resolution changes.
        for (ControlledOverlay3D c : m_RendererPanel.getCubeRenderer()
                .getControlledShapes()) {
            if (c instanceof ControlledOverlay3D) {
                if ((c.isDentalModel()) && (c.isVisible()))
                {
                    getVoxelCube().initFromHostData(c, null, 0.0f, false);
                    break;
                }
            }
        }

        pixelsize = getVoxelCube().getPixelSizeMM();

        // The limit is slightly above 0.2 so that a cube built at exactly 0.2 mm per voxel does
        // not trigger the warning despite float rounding.
        if (pixelsize > 0.2001f) {
            javax.swing.JOptionPane.showMessageDialog(m_OptionsDialog,
                    ResImg3D.L_GUIDE_TOO_COARSE_VOLUME_REMINDER,
                    ResImg3D.MSG_CAUTION,
                    javax.swing.JOptionPane.WARNING_MESSAGE);
        }
        // Settings 2100 to 2104 are read per user from global settings, with the current field
        // values as defaults, and cast to Double. If one read throws, the fields read before it
        // keep their loaded values and the remaining fields keep their defaults, because the
        // exception is swallowed.
        try {
            guide_thickness = ((Double) RxSettings.getUserSpecificSettingFromGlobalSettings(2100,Float.valueOf(guide_thickness),m_currentUser.getPersonID())).floatValue();
            guide_gap = ((Double) RxSettings.getUserSpecificSettingFromGlobalSettings(2101,Float.valueOf(guide_gap),m_currentUser.getPersonID())).floatValue();
            guide_sleeve_gap = ((Double) RxSettings.getUserSpecificSettingFromGlobalSettings(2102,Float.valueOf(guide_sleeve_gap),m_currentUser.getPersonID())).floatValue();
            strut_diameter = ((Double) RxSettings.getUserSpecificSettingFromGlobalSettings(2104,Float.valueOf(strut_diameter),m_currentUser.getPersonID())).floatValue();
            holder_wall_thickness = ((Double) RxSettings.getUserSpecificSettingFromGlobalSettings(2103,Float.valueOf(holder_wall_thickness),m_currentUser.getPersonID())).floatValue();
        } catch (Exception ex) {
        };
        // The printer combo starts empty. populate3DPrinterCombo fills it at the end of entry and
        // again whenever the printer settings dialog is used.
        final String selections[] = {};
        this.printer_selection = new javax.swing.JComboBox(selections);
        Dimension cosp = printer_selection.getPreferredSize();
        cosp.width = 200;
        printer_selection.setMinimumSize(cosp);
        printer_selection.setSize(cosp);
        printer_selection.setPreferredSize(cosp);
        printer_selection.setMaximumSize(cosp);
        printer_selection.setAlignmentX(Component.LEFT_ALIGNMENT);
        printer_selection.setAlignmentY(Component.TOP_ALIGNMENT);

        Frame thisFrame = m_UI.getMainFrame();
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The printer settings dialog opens with the currently selected printer name, and
                // the combo is refilled as soon as setVisible(true) returns.
                Printer3DSettingsDlg pd = new Printer3DSettingsDlg(m_ImageController, thisFrame,(String) printer_selection.getSelectedItem(),false);
                pd.setVisible(true);
                populate3DPrinterCombo();
            }
        };

        final AbstractButton buttonEditPrinterPresets = UITools.createButton(action, ResUI.loadIcon("i_browser_settings_primary.png"), ResUI.loadIcon("i_browser_settings_selected.png"), ResUI.loadIcon("i_browser_settings_selected.png"),
                ResImg.TIP_SHOW_3D_PRINTERS_LIST, "ResImg.TIP_SHOW_3D_PRINTERS_LIST", new Dimension(24, 24));
        buttonEditPrinterPresets.setOpaque(false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(buttonEditPrinterPresets,false);

        // An item listener also receives the DESELECTED event of the previous item, so only
        // SELECTED events are passed to selectPrinter. Errors from selectPrinter are logged and
        // not rethrown.
        ItemListener printer_selection_listener = new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                try {
                    if (ie.getStateChange() == ItemEvent.SELECTED) {
                        String item = (String) ie.getItem();
                        selectPrinter(item);
                    }
                } catch (Exception ex) {
                    RxLogWriter.LOG.error(ex);
                }
            }
        };
        printer_selection.addItemListener(printer_selection_listener);
        JPanel printerPresets = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        printerPresets.setOpaque(false);
        printerPresets.add(printer_selection);
        printerPresets.add(Box.createHorizontalStrut(3));
        printerPresets.add(buttonEditPrinterPresets);
        printerPresets.add(Box.createHorizontalGlue());
        printer_selection.setAlignmentY(Component.TOP_ALIGNMENT);
        buttonEditPrinterPresets.setAlignmentY(Component.TOP_ALIGNMENT);
        guideOptionsPanel.add(printerPresets);
        guideOptionsPanel.add(Box.createVerticalStrut(8));

        // The thickness and gap fields show the values loaded from settings. The thickness
        // increment panel steps by 0.1 mm, and both gap fields step by 0.01 mm.
        m_ThicknessTF = new RxTextField(8,5,4);
        m_ThicknessTF.setText(Float.toString(guide_thickness));
        gap = new RxTextField(8,5,4);
        gap.setText(Float.toString(guide_gap));
        final JPanel oi11 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi11.setOpaque(false);
        oi11.add(Box.createHorizontalGlue());
        oi11.add(new JLabel(ResImg3D.L_GUIDE_THICKNESS + " "));
        oi11.add(m_ThicknessTF);

        oi11.add(new IncrementPanel(m_ThicknessTF, 0.1));
        oi11.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        guideOptionsPanel.add(oi11);
        final JPanel oi12 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi12.setOpaque(false);
        oi12.add(Box.createHorizontalGlue());
        oi12.add(new JLabel(ResImg3D.L_GUIDE_GAP_TO_TEETH + " "));
        oi12.add(gap);

        oi12.add(new IncrementPanel(gap, 0.01));
        oi12.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        guideOptionsPanel.add(oi12);

        m_SleeveGapTF = new RxTextField(8,5,4);
        m_SleeveGapTF.setText(Float.toString(guide_sleeve_gap));
        final JPanel oi13 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi13.setOpaque(false);
        oi13.add(Box.createHorizontalGlue());
        oi13.add(new JLabel(ResImg3D.L_GUIDE_GAP_TO_SLEEVE + " "));
        oi13.add(m_SleeveGapTF);
        oi13.add(new IncrementPanel(m_SleeveGapTF, 0.01));
        oi13.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        guideOptionsPanel.add(oi13);


        final JPanel sleevePanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        sleevePanel.setOpaque(false);

        implant_selection = new javax.swing.JComboBox();

        sleevePanel.add(Box.createVerticalStrut(8));
        JPanel sleevePanel1 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        sleevePanel1.setOpaque(false);
        sleevePanel1.add(implant_selection);
        sleevePanel1.add(Box.createHorizontalStrut(8));

        lockValues = (JToggleButton) belsatec.uikit.ButtonFactory.createButton(null, ResUI.loadIcon("i_locked_primary.png"), ResUI.loadIcon("i_locked_selected.png"), ResUI.loadIcon("i_locked_selected.png"), ResImg.l_LOCK, true, "");
        lockValues.setOpaque(false);
        lockValues.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        lockValues.setAlignmentY(java.awt.Component.TOP_ALIGNMENT);

        JPanel sleevePanel2 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        sleevePanel2.setBackground(java.awt.Color.GRAY);
        sleevePanel2.setOpaque(false);
        sleevePanel2.add(lockValues);
        sleevePanel1.add(sleevePanel2);
        sleevePanel.add(sleevePanel1);
        sleevePanel.add(Box.createVerticalStrut(8));

        Dimension cos = implant_selection.getPreferredSize();
        cos.width = 200;
        implant_selection.setMinimumSize(cos);
        implant_selection.setSize(cos);
        implant_selection.setPreferredSize(cos);
        implant_selection.setMaximumSize(cos);
        implant_selection.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        implant_selection.setAlignmentY(java.awt.Component.TOP_ALIGNMENT);

        diam_inner = new RxTextField(8,5,4);
        diam_inner.setText(Float.toString(collar_diam_inner[0]));

        wall_thickness = new RxTextField(8,5,4);
        // Wall thickness is shown as half the difference between the outer and inner diameters.
        // For example, an outer diameter of 7.0 and an inner diameter of 5.0 give 1.0, which is
        // shown with two decimals as 1.00.
        float wt = (float) ((collar_diam_outer[0] - collar_diam_inner[0]) / 2.0);
        RxLogWriter.LOG.debug("WT:" + wt);
        wall_thickness.setText(String.format("%2.2f",wt));

        height = new RxTextField(8,5,4);
        // The fields show net values. For example, a collar_height of 5.0 with a
        // collar_height_extra of 1.0 is shown as 4.0.
        height.setText(Float.toString(collar_height[0] - collar_height_extra[0]));

        offset = new RxTextField(8,5,4);
        offset.setText(Float.toString(collar_offset[0] - collar_offset_extra[0]));

        // All four holder fields share this listener. A change in any of them reparses every field
        // with parseTextFields(-1, true), rebuilds the sleeves and updates the scene, unless
        // index_selection is set.
        class Listener implements IRxTextFieldListener {
            public Listener() {
            }

            @Override
            public void valueChanged(Component comp) {
                if (!index_selection) {
                    parseTextFields(-1,true);
                    updateSleeves();
                    m_RendererPanel.updateJava3D();
                }
            }
        }

        diam_inner.addTextFieldListener(new Listener());
        wall_thickness.addTextFieldListener(new Listener());
        height.addTextFieldListener(new Listener());
        offset.addTextFieldListener(new Listener());

        final JPanel oi22 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi22.setOpaque(false);
        oi22.add(Box.createHorizontalGlue());
        oi22.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_WALL_THICKNESS + " "));
        oi22.add(wall_thickness);
        IncrementPanel ip22 = new IncrementPanel(wall_thickness, 0.1);
        oi22.add(ip22);
        oi22.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        sleevePanel.add(oi22);

        JPanel oi21 = belsatec.uikit.PanelFactory
                .createEmptyPanel(BoxLayout.X_AXIS);
        oi21.setOpaque(false);
        oi21.add(Box.createHorizontalGlue());
        oi21.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_INNER_DIAMETER + " "));
        oi21.add(diam_inner);
        diameterIncPanel = new IncrementPanel(diam_inner, 0.1);
        oi21.add(diameterIncPanel);
        oi21.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        sleevePanel.add(oi21);

        final JPanel oi23 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi23.setOpaque(false);
        oi23.add(Box.createHorizontalGlue());
        oi23.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_HEIGHT + " "));
        oi23.add(height);
        heightIncPanel = new IncrementPanel(height, 0.1);
        oi23.add(heightIncPanel);
        oi23.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        sleevePanel.add(oi23);

        final JPanel oi24 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        oi24.setOpaque(false);
        oi24.add(Box.createHorizontalGlue());
        oi24.add(new JLabel(ResImg3D.L_SLEEVE_HOLDER_DISTANCE + " "));
        oi24.add(offset);
        offsetIncPanel = new IncrementPanel(offset, 0.1);
        oi24.add(offsetIncPanel);
        oi24.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        sleevePanel.add(oi24);

        refreshImplantsUIAndArrays(false);

        // The lock state is read on each click. Enabling is simply the inverse of the toggle's
        // selected state, so the increment panels stay usable until the first time lock is
        // selected.
        lockValues.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                diameterIncPanel.setEnabled(!lockValues.isSelected());
                heightIncPanel.setEnabled(!lockValues.isSelected());
                offsetIncPanel.setEnabled(!lockValues.isSelected());
            }
        });

        final JPanel previewPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        previewPanel.setOpaque(false);
        final JPanel editPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        editPanel.setOpaque(false);
        final JPanel createPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        createPanel.setOpaque(false);
        normal_quality = new JRadioButton("Normal");
        high_quality = new JRadioButton("High");
        ButtonGroup bgq = new ButtonGroup();
        bgq.add(normal_quality);
        bgq.add(high_quality);
        normal_quality.setSelected(true);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(normal_quality,false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(high_quality,false);
        previewPanel.add(Box.createVerticalStrut(8));
        JPanel radiosq = new JPanel();
        radiosq.setOpaque(false);
        radiosq.setLayout(new BoxLayout(radiosq, BoxLayout.X_AXIS));
        JLabel ql = new JLabel(ResImg3D.L_GUIDE_QUALITY+ " ");
        radiosq.add(ql);
        String qualities[] = {AdmText.L_NORMAL,AdmText.L_HIGH,AdmText.L_VERY_HIGH};
        JComboBox<String> dd = new JComboBox(qualities);
        dd.setSelectedIndex(1);
        // The quality change first asks askIfSureToCancel. On NO, it puts back the combo index
        // that matches the current resolution and stops, leaving the resolution unchanged. Any
        // other answer applies the new resolution and rebuilds the voxel cube.
        dd.addActionListener((ple) -> {
                int v = askIfSureToCancel();
                if (v == JOptionPane.NO_OPTION) {
                    if ( GUIDE_AND_SPLINT_VOXEL_RESOLUTION == 0.2f) {
                        dd.setSelectedIndex(0);
                    }
                    if ( GUIDE_AND_SPLINT_VOXEL_RESOLUTION == 0.15f) {
                        dd.setSelectedIndex(1);
                    }
                    if ( GUIDE_AND_SPLINT_VOXEL_RESOLUTION == 0.1f) {
                        dd.setSelectedIndex(2);
                    }
                    return;
                }
                // Index 0 maps to 0.2 mm, 1 to 0.15 mm and 2 to 0.1 mm, the same mapping the NO
                // branch reverses.
                if ( dd.getSelectedIndex() == 0 ) GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.2f;
                if ( dd.getSelectedIndex() == 1 ) GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.15f;
                if ( dd.getSelectedIndex() == 2 ) GUIDE_AND_SPLINT_VOXEL_RESOLUTION = 0.1f;
                // The cube is rebuilt from the first visible dental model at the new resolution.
                // pixelsize is then reread, and the draw buffers and removal data are reset
                // because they were built for the old cube.
                for (ControlledOverlay3D c : m_RendererPanel.getCubeRenderer()
                        .getControlledShapes()) {
                    if (c instanceof ControlledOverlay3D) {
                        if ((c.isDentalModel()) && (c.isVisible()))
                        {
                            getVoxelCube().initFromHostData(c, null, 0.0f, false);
                            break;
                        }
                    }
                }

                pixelsize = getVoxelCube().getPixelSizeMM();
                m_RendererPanel.getRayTracingPanel().clearDrawBuffers();
                m_RendererPanel.getRayTracingPanel().updateRendRemovalData();
                // The current removal_depth is converted at the new resolution. For example, 5 mm
                // at 0.1 mm per voxel gives 50 voxels, and the default of 300 mm at 0.2 gives
                // 1500.
                float vox_depth = removal_depth / GUIDE_AND_SPLINT_VOXEL_RESOLUTION;
                m_RendererPanel.m_RayTracingPanel.setRemovalDepth(vox_depth);
                SwingUtilities.invokeLater(() -> m_RendererPanel.update());
            }
        );
        radiosq.add(dd);
        final JPanel previewOptPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        previewOptPanel.setOpaque(false);
        previewOptPanel.add(radiosq);
        blurGuide = new JCheckBox(ResImg3D.L_GUIDE_SMOOTHING);
        blurGuide.setSelected(false);
        previewOptPanel.add(blurGuide);
        previewPanel.add(previewOptPanel);
        belsatec.tools.UsageTrackingTools.register(blurGuide, "ResImg3D.L_STLEXPORT_APPLY_SMOOTHING", "GuideCreation");
        autoTrim = new JCheckBox("Automatically Trim Edges");
        autoTrim.setSelected(false);
        belsatec.tools.UsageTrackingTools.register(autoTrim, "Automatically trim edges", "GuideCreation");

        allowUnconnected = new JCheckBox(ResImg3D.L_GUIDE_ALLOW_UNCONNECTED);
        allowUnconnected.setSelected(false);
        previewPanel.add(allowUnconnected);
        belsatec.tools.UsageTrackingTools.register(allowUnconnected, "Keep Largest Connected", "GuideCreation");
        previewPanel.add(Box.createVerticalStrut(8));

        m_SetMaterialMode = new JToggleButton(ResImg3D.L_GUIDE_REMOVE_MATERIAL);
        m_SetMaterialMode.setOpaque(false);
        // The material-removal and support-bar toggles deselect each other and close any open text
        // dialog. The material state goes to setDrawMode as the fourth argument and the strut
        // state as the fifth, so at most one of these two modes is requested at a time.
        m_SetMaterialMode.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_SetStrutMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(m_SetMaterialMode.isSelected(), false, false, m_SetMaterialMode.isSelected(), false,  false, GuideCreation.this, true);
                if (text_dialog != null) {
                    text_dialog.dispose();
                }
                m_FillMode = true;
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(m_SetMaterialMode,false);
        belsatec.tools.UsageTrackingTools.register(m_SetMaterialMode, "ResImg3D.L_GUIDE_REMOVE_MATERIAL", "GuideCreation");
        // Support bar draw mode button.
        final JToggleButton setStrutMode = new JToggleButton(ResImg3D.L_GUIDE_ADD_SUPPORT_BAR);
        m_SetStrutMode = setStrutMode;
        setStrutMode.setOpaque(false);
        setStrutMode.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_SetMaterialMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setStrutMode.isSelected(), false, false, false, setStrutMode.isSelected(),  false, GuideCreation.this, true);
                if (text_dialog != null) {
                    text_dialog.dispose();
                }
                m_FillMode = true;
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(setStrutMode,false);
        belsatec.tools.UsageTrackingTools.register(setStrutMode, "ResImg3D.L_GUIDE_ADD_SUPPORT_BAR", "GuideCreation");

        // Undo button for guide edits.
        m_UndoGuide = new JButton(ResImg.L_EDIT_UNDO);
        // Undo and redo call the panel's remove-mode history with true, with the wait cursor set
        // around the call.
        m_UndoGuide.setIcon(ResUI.loadIcon("i_undo_primary.png"));
        m_UndoGuide.setRolloverIcon(ResUI.loadIcon("i_undo_selected.png"));
        m_UndoGuide.setOpaque(false);
        m_UndoGuide.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_OptionsDialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                m_RendererPanel.m_RayTracingPanel.undoRemoveMode(true);
                m_OptionsDialog.setCursor(java.awt.Cursor.getDefaultCursor());
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(m_UndoGuide,false);
        belsatec.tools.UsageTrackingTools.register(m_UndoGuide, "ResImg.L_EDIT_UNDO", "GuideCreation");
        // Redo button for guide edits.
        m_RedoGuide = new JButton(ResImg.L_EDIT_REDO);
        m_RedoGuide.setIcon(ResUI.loadIcon("i_redo_primary.png"));
        m_RedoGuide.setRolloverIcon(ResUI.loadIcon("i_redo_selected.png"));
        m_RedoGuide.setOpaque(false);
        m_RedoGuide.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_OptionsDialog.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
                m_RendererPanel.m_RayTracingPanel.redoRemoveMode(true);
                m_OptionsDialog.setCursor(java.awt.Cursor.getDefaultCursor());
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(m_RedoGuide,false);
        belsatec.tools.UsageTrackingTools.register(m_RedoGuide, "ResImg.L_EDIT_REDO", "GuideCreation");

        // Revert button for guide edits.
        m_ResetGuide = new JButton(ResImg.L_EDIT_REVERT);
        m_ResetGuide.setIcon(ResUI.loadIcon("i_revert_primary.png"));
        m_ResetGuide.setRolloverIcon(ResUI.loadIcon("i_revert_selected.png"));
        m_ResetGuide.setOpaque(false);
        m_ResetGuide.addActionListener(new java.awt
            .event
            .ActionListener() {
            @Override
            public void actionPerformed(java.awt
                                                .event
                                                .ActionEvent ae) {
                m_OptionsDialog.setCursor(
                        java
                            .awt
                            .Cursor
                            .getPredefinedCursor(
                                    java
                                        .awt
                                        .Cursor
                                        .WAIT_CURSOR));
                // Revert uses revertRemoveMode, the same call a non-final preview makes before it
                // recomputes.
                m_RendererPanel.m_RayTracingPanel.revertRemoveMode();
                m_OptionsDialog.setCursor(java
                    .awt.Cursor
                    .getDefaultCursor());
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(m_ResetGuide,false);
        belsatec.tools.UsageTrackingTools.register(m_ResetGuide, "ResImg.L_EDIT_REVERT", "GuideCreation");

        previewButton = new JButton(ResImg3D.L_GUIDE_PREVIEW);
        previewButton.setOpaque(false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(previewButton,false);
        previewPanel.add(previewButton);
        JPanel createPanelShowHide = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createPanelShowHide.setOpaque(false);
        // The show and hide toggles stay disabled until the first preview computation finishes.
        showButton = new JToggleButton(ResImg3D.L_GUIDE_SHOW_ONLY_GUIDE);
        showButton.setOpaque(false);
        showButton.setEnabled(false);
        belsatec.uikit.PanelFactory.createRoundShadedBorder(showButton,false);
        hideButton = new JToggleButton(ResImg3D.L_GUIDE_HIDE);
        hideButton.setOpaque(false);
        hideButton.setEnabled(false);
        // Show deselects Hide and sets the threshold to 1010, the value the preview preset labels
        // as showing only the guide. Annotations are hidden while Show is selected.
        ActionListener showAction = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                hideButton.setSelected(false);
                // SHOW ONLY THE GUIDE.
                m_RendererPanel
                    .setThreshold(1010,false);
                m_RendererPanel
                    .showAnnotationOverlay(!showButton.isSelected());
                m_RendererPanel.m_RayTracingPanel.m_NeedToTrace = true;
            }
        };
        showButton.addActionListener(showAction);
        belsatec.tools.UsageTrackingTools.register(showButton, "ResImg3D.L_GUIDE_SHOW_ONLY_GUIDE", "GuideCreation");
        ActionListener hideAction =  new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Hide sets the threshold to 4095 while it is selected and back to 1010 when it is
                // deselected. It always shows annotations and deselects Show, so at most one of
                // the two toggles is on.
                int n_threshold = (!hideButton.isSelected() ? 1010 : 4095);
                m_RendererPanel
                    .setThreshold(n_threshold,false);
                m_RendererPanel.showAnnotationOverlay(true);
                showButton.setSelected(false);
            }
        };
        hideButton.addActionListener(hideAction);
        belsatec.tools.UsageTrackingTools.register(hideButton, "ResImg3D.L_GUIDE_HIDE", "GuideCreation");
        // Shared by Preview and Create. It confirms, turns off drawing and smoothing, and parses
        // the fields on the Swing thread, then runs calcGuide on a new thread. When m_FinalFlag is
        // set, it finishes by saving settings and leaving the mode.
        ActionListener previewAction = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // A plain preview asks askIfSureToCancel and stops on NO. Create sets m_FinalFlag
                // before calling this, so it skips the question.
                if ( ! m_FinalFlag ) {
                    int v = askIfSureToCancel();
                    if (v == JOptionPane.NO_OPTION) {
                        return;
                    }
                }
                showButton.setSelected(false);
                hideButton.setSelected(false);
                m_OptionsDialog.setCursor(java.awt.Cursor
                        .getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

                // Both draw toggles are cleared first, so setDrawMode receives false and no
                // drawing mode stays active during the computation.
                setDrawMode.setSelected(false);
                setAreaDrawMode.setSelected(false);
                m_RendererPanel.m_RayTracingPanel.setDrawMode(setDrawMode.isSelected(), false, false, false, false,  false, GuideCreation.this, false);
                m_RendererPanel.m_RayTracingPanel.setSmoothing(false, false);
                m_RendererPanel.m_RayTracingPanel.getRayTracerData().clearSmoothedData();
                // The holder fields are parsed on the Swing thread before the worker starts, so
                // calcGuide sees the values as they were when the button was clicked.
                parseTextFields(-1,false);

                Thread calc = new Thread(
                    new Runnable() {
                        public void run() {
                            // A non-final preview reverts the removal edits before recomputing. A
                            // final build keeps the edits made after the last preview.
                            if ( ! m_FinalFlag)           m_RendererPanel.m_RayTracingPanel.revertRemoveMode();

                            // Preview and Create are disabled while calcGuide runs, so a second
                            // computation cannot start. They are re-enabled together with show,
                            // hide and the modify tools once it returns.
                            previewButton.setEnabled(false);
                            createButton.setEnabled(false);

                            calcGuide();

                            showButton.setEnabled(true);
                            hideButton.setEnabled(true);
                            previewButton.setEnabled(true);
                            createButton.setEnabled(true);
                            enableModifyTools(true);
                            // A final build saves the parameters and leaves with isCancel false,
                            // so the exit path can press the report button and insert the output
                            // file.
                            if ( m_FinalFlag ) {
                                saveUsedParametersToSettings();
                                m_UI.archMode(false, false);
                            } else {
                               // A non-final preview applies a guide-viewing render preset on the
                               // Swing thread. The preset has threshold 1010, four transfer points
                               // all at 10, and a color ramp running from black through two blues
                               // to white, with smoothing on.
                               SwingUtilities.invokeLater(new Runnable() {
                                     public void run() {
                                         RendPreset rp2 = new RendPreset();
                                         rp2.setThreshold(1010); // Show only the guide.
                                         rp2.setMode(3);
                                         rp2.setTransparency(1);
                                         rp2
                                            .setBrightness(
                                                    2000);
                                         rp2.setContrast(3000);
                                         rp2.setGamma(2.5);
                                         rp2
                                            .setPointArray(
                                                    new Point2D.Double[]{
                                                        new Point2D.Double(
                                                                0,
                                                                10),
                                                        new Point2D.Double(
                                                                0.1,
                                                                10),
                                                        new Point2D.Double(
                                                                0.5,
                                                                10),
                                                        new Point2D.Double(
                                                                1,
                                                                10)});
                                         rp2
                                            .setColorArray(
                                                    new Color[]{
                                                        new Color(
                                                                0.0f,
                                                                0.0f,
                                                                0.0f),
                                                        new Color(
                                                                0.0f,
                                                                0.0f,
                                                                1.0f),
                                                        new Color(
                                                                0.0f,
                                                                0.5f,
                                                                1.0f),
                                                        new Color(
                                                                1.0f,
                                                                1.0f,
                                                                1.0f)});
                                         rp2.setSmoothing(true);

                                         RendOptions.setPreset(m_UI, m_ImageController, m_RendererPanel, rp2);
                                         m_RendererPanel.updateJava3D();
                                         m_RendererPanel.m_RayTracingPanel.m_RendQual = 2;
                                         m_OptionsDialog.setCursor(java.awt
                                                 .Cursor
                                                 .getDefaultCursor());

                                         m_SetMaterialMode.setEnabled(true);

                                         // Recompute transformed coordinates while keeping the selected triangles.
                                         byte[] old_tris = m_SelectedTriangles;
                                         transformed_coords = null;
                                         m_SelectedTriangles = null;
                                         // gen_scale goes back to 1.0 and both cached arrays are
                                         // nulled before calcTransformedCoords rebuilds the
                                         // coordinates. The saved triangle array is restored after
                                         // the call.
                                         gen_scale = 1.0;
                                         calcTransformedCoords(
                                                 m_TriangleArray,
                                                 m_Transform, true);
                                         m_SelectedTriangles = old_tris;
                                     }
                                 });
                               }
                            }
                    });
                calc.start();
            }
        };
        previewButton.addActionListener(previewAction);
        belsatec.tools.UsageTrackingTools.register(previewButton, "ResImg3D.L_GUIDE_PREVIEW", "GuideCreation");

        belsatec.uikit.PanelFactory.createRoundShadedBorder(hideButton,false);
        previewPanel.add(Box.createVerticalStrut(4));
        previewPanel.add(createPanelShowHide);
        createPanelShowHide.add(showButton);
        createPanelShowHide.add(Box.createHorizontalStrut(4));
        createPanelShowHide.add(hideButton);
        JPanel tr = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        int init_tr_val = 64;
        JSlider transparency = new JSlider(0,255,init_tr_val);
        // The label shows the slider's 0..255 value as an integer percentage. The initial 64 gives
        // 64*100/255, which truncates to 25%. The raw slider value, not the percentage, goes to
        // setTransparencyMix.
        JLabel tr_amount = new JLabel(""+(transparency.getValue() * 100/255) + "%");
        transparency.addChangeListener( (e)-> {
            m_RendererPanel.m_RayTracingPanel.setTransparencyMix(transparency.getValue(),true);
            tr_amount.setText(""+(transparency.getValue()*100/255) + "%");
        });
        JLabel trl = new JLabel(ResUI.loadIcon("d_transparency_primary.png"));
        tr.add(trl);
        tr.add(transparency);
        tr.add(Box.createHorizontalStrut(8));
        tr.add(tr_amount);
        previewPanel.add(Box.createVerticalStrut(4));
        previewPanel.add(tr);

        JPanel createPanelUndo = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createPanelUndo.setOpaque(false);
        createPanelUndo.add(m_UndoGuide);
        createPanelUndo.add(Box.createHorizontalStrut(8));
        createPanelUndo.add(m_RedoGuide);
        createPanelUndo.add(Box.createHorizontalStrut(8));
        createPanelUndo.add(m_ResetGuide);

        JPanel createText = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createText.setOpaque(false);
        m_EditText = new JButton(ResImg3D.L_GUIDE_ADD_TEXT);
        m_EditText.setOpaque(false);
        // Adding text first turns off the strut and material toggles and every draw mode, so no
        // drawing mode is active while addText runs.
        m_EditText.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
               m_SetStrutMode.setSelected(false);
               m_SetMaterialMode.setSelected(false);
               m_RendererPanel.m_RayTracingPanel.setDrawMode(false, false, false, false, false,   false, GuideCreation.this, true);
               addText();
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(m_EditText,false);
        createText.add(m_EditText);

        belsatec.tools.UsageTrackingTools.register(m_EditText, "ResImg3D.L_GUIDE_ADD_TEXT", "GuideCreation");
        editPanel.add(Box.createVerticalStrut(8));
        JPanel material_options = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        material_options.setOpaque(false);
        material_options.add(m_SetMaterialMode);
        material_options.add(Box.createHorizontalGlue());
        ImageIcon square = ImageFactory.loadIcon("checkbox_unselected_enabled_OnDark.png");
        ImageIcon round = ImageFactory.loadIcon("i_radio_rollover_unselected_OnDark.png");
        m_RoundTypeTB = new JToggleButton(round);
        m_SquareTypeTB = new JToggleButton(square);
        m_RoundTypeTB.setSelected(true);
        // Round maps to cursor type 0 and square to 1. The type is pushed once now and again on
        // every toggle click.
        m_RendererPanel.getRayTracingPanel().setDrawCursorType(m_RoundTypeTB.isSelected() ? 0 : 1);
        {
            ButtonGroup b = new ButtonGroup();
            b.add(m_RoundTypeTB);
            b.add(m_SquareTypeTB);
        }
        LayoutTools.makeSameSize(new JComponent[]{
                m_RoundTypeTB,
                m_SquareTypeTB,
        }, (short) 4);
        AbstractAction ace = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each toggle click also pushes the current voxel resolution to the panel as the
                // guide resolution.
                m_RendererPanel.getRayTracingPanel().setDrawCursorType(m_RoundTypeTB.isSelected() ? 0 : 1);
                m_RendererPanel.getRayTracingPanel().setGuideResolution(GUIDE_AND_SPLINT_VOXEL_RESOLUTION);
            }
        };
        m_RoundTypeTB.addActionListener(ace);
        m_SquareTypeTB.addActionListener(ace);
        material_options.add(m_RoundTypeTB);
        material_options.add(m_SquareTypeTB);
        editPanel.add(Box.createVerticalStrut(4));
        editPanel.add(material_options);
        JPanel remove_options = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        remove_options.setOpaque(false);


        // The field starts at 5.0, but its text is set before the document listener is attached.
        // removal_depth therefore stays at its 300 mm default until the field is edited or the
        // limit checkbox is clicked.
        m_RemoveDepthTF = new RxTextField(8,5,4);
        m_RemoveDepthTF.setText("5.0");
        m_RemoveDepthTF.setMaxValue((double) (100.0));
        m_RemoveDepthTF.setMinValue((double) (1.0));
        m_RemoveDepthTF.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                parse();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                parse();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                parse();
            }

            // Called on every document change. Text that fails to parse keeps the previous
            // removal_depth. The value is clamped to 0..300 mm and converted to voxels only when
            // the limit checkbox is selected; otherwise 300 mm is used. For example, 5 mm at 0.15
            // gives about 33.3 voxels, and no limit gives 2000.
            void parse() {
                try {
                    removal_depth = Float.parseFloat(m_RemoveDepthTF.getText());
                } catch (NumberFormatException ex) {
                };
                if (removal_depth < 0.0f) removal_depth = 0.0f;
                if (removal_depth > 300.0f) removal_depth = 300.0f;
                float vox_depth;
                if ( m_RemoveLimitCB.isSelected() ) {
                    vox_depth = removal_depth / GUIDE_AND_SPLINT_VOXEL_RESOLUTION;
                } else {
                    vox_depth = 300.0f / GUIDE_AND_SPLINT_VOXEL_RESOLUTION;
                }
                m_RendererPanel.m_RayTracingPanel.setRemovalDepth(vox_depth);
            }
        });

        // 2000 voxels equals 300 mm at the default 0.15 mm per voxel, so removal starts unlimited.
        m_RendererPanel.m_RayTracingPanel.setRemovalDepth(2000.0f);

        JPanel ois111 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        ois111.setOpaque(false);
        m_RemoveLimitCB = new JCheckBox(ResImg3D.L_GUIDE_REMOVE_LIMIT);
        ois111.add(m_RemoveLimitCB);
        ois111.add(Box.createHorizontalGlue());
        ois111.add(new JLabel(ResImg3D.L_GUIDE_REMOVE_DEPTH+ " "));
        ois111.add(m_RemoveDepthTF);
        ois111.add(new IncrementPanel(m_RemoveDepthTF, 0.5,false,true));
        ois111.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));

        // Checking the limit box reads the depth from the field, and unchecking it restores 300
        // mm. The voxel depth is then recomputed at the current resolution.
        m_RemoveLimitCB.addActionListener((ae) -> {
            if ( m_RemoveLimitCB.isSelected() ) {
                removal_depth = Float.parseFloat(m_RemoveDepthTF.getText());
            } else {
                removal_depth = 300.0f;
            }
            m_RendererPanel.m_RayTracingPanel.setRemovalDepth(removal_depth / GUIDE_AND_SPLINT_VOXEL_RESOLUTION);
        });

        setStrutMode.setAlignmentY(Component.TOP_ALIGNMENT);
        ois111.setAlignmentY(Component.TOP_ALIGNMENT);
        remove_options.add(ois111);

        editPanel.add(Box.createVerticalStrut(4));
        editPanel.add(remove_options);

        JPanel strut_options = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        strut_options.setOpaque(false);

        // The strut diameter field accepts values from 0.4 to 10 mm and starts at the
        // strut_diameter loaded from settings.
        m_StrutDiamTF = new RxTextField(8,5,4);
        m_StrutDiamTF.setText(Float.toString(strut_diameter));
        m_StrutDiamTF.setMaxValue((double) (10.0));
        m_StrutDiamTF.setMinValue((double) (0.4));
        final JPanel ois11 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        ois11.setOpaque(false);
        ois11.add(Box.createHorizontalGlue());
        ois11.add(new JLabel(ResImg3D.L_GUIDE_SUPPORT_DIAMETER+ " "));
        ois11.add(m_StrutDiamTF);
        ois11.add(new IncrementPanel(m_StrutDiamTF, 0.1,false,true));
        ois11.add(new JLabel(" "+ResImg3D.L_MILLIMETERS));
        setStrutMode.setAlignmentY(Component.TOP_ALIGNMENT);
        ois11.setAlignmentY(Component.TOP_ALIGNMENT);
        strut_options.add(setStrutMode);
        strut_options.add(Box.createHorizontalStrut(8));
        strut_options.add(ois11);

        editPanel.add(Box.createVerticalStrut(8));
        editPanel.add(strut_options);
        editPanel.add(Box.createVerticalStrut(8));


        editPanel.add(createPanelUndo);
        editPanel.add(Box.createVerticalStrut(8));
        editPanel.add(createText);

        createButton = new JButton(ResImg3D.L_GUIDE_CREATE);
        createButton.setOpaque(false);
        createButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // Nothing happens unless the disclaimer is accepted. Create then sets m_FinalFlag
                // and runs the preview action with the same event, which computes the guide and
                // leaves the mode when it is done.
                if ( ! showDisclaimer() ) return;
                m_FinalFlag = true;
                previewAction.actionPerformed(ae);
            }
        });
        belsatec.tools.UsageTrackingTools.register(createButton, "ResImg3D.L_GUIDE_CREATE", "GuideCreation");
        belsatec.uikit.PanelFactory.createRoundShadedBorder(createButton,false);
        final JPanel createInnerPanel = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        createInnerPanel.setOpaque(false);
        createInnerPanel.add(createButton);

        final JButton cancelButton = new JButton(ResBase.L_CANCEL);
        cancelButton.setOpaque(false);

        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                // With no color backup and no computed voxel data, there is nothing to lose, so
                // Cancel leaves at once with isCancel true.
                boolean noguide = (guideParams == null);
                if ( guideParams != null )
                    if ( guideParams.voxelb == null ) noguide = true;
                if ((m_ColorBackup == null) && (noguide)) {
                    m_UI.archMode(false, true);
                    return;
                }
                // Otherwise Cancel asks for confirmation, and only YES leaves the mode. A
                // cancelled exit skips the report but still restores the renderer.
                int v = JOptionPane
                    .showConfirmDialog(
                            m_UI,
                            ResImg3D.MSG_CANCEL_GUIDE_DESIGN,
                            ResImg3D.L_CANCEL_GUIDE_DESIGN,
                            JOptionPane.YES_NO_OPTION);
                if (v == JOptionPane.YES_OPTION) {
                    m_UI.archMode(false, true);
                }
            }
        });
        belsatec.tools.UsageTrackingTools.register(cancelButton, "ResBase.L_CANCEL", "GuideCreation");
        belsatec.uikit.PanelFactory.createRoundShadedBorder(cancelButton,false);
        createInnerPanel.add(Box.createHorizontalGlue());
        createInnerPanel.add(cancelButton);
        createPanel.add(Box.createVerticalStrut(8));
        createPanel.add(createInnerPanel);
        JPanel panelChecks1 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        panelChecks1.setOpaque(false);
        // STL export, PDF report and model optimization start checked, and the 3D print option
        // starts unchecked.
        exportModel = new JCheckBox(ResImg3D.L_GUIDE_EXPORT_STL);
        exportModel.setSelected(true);
        createPanel.add(Box.createVerticalStrut(8));
        panelChecks1.add(exportModel);
        belsatec.tools.UsageTrackingTools.register(exportModel, "ResImg3D.L_GUIDE_EXPORT_STL", "GuideCreation");
        generateReport = new JCheckBox(ResImg3D.L_GUIDE_EXPORT_PDF);
        generateReport.setSelected(true);
        panelChecks1.add(generateReport);
        createPanel.add(panelChecks1);
        JPanel panelChecks2 = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        optimizeModel = new JCheckBox(ResImg3D.L_GUIDE_OPTIMIZE_MODEL);
        optimizeModel.setSelected(true);
        panelChecks2.add(optimizeModel);
        createPanel.add(Box.createVerticalStrut(4));
        createPanel.add(panelChecks2);
        belsatec.tools.UsageTrackingTools.register(generateReport, "ResImg3D.L_GUIDE_EXPORT_PDF", "GuideCreation");
        exportTo3DPrint = new JCheckBox(ResImg3D.L_GUIDE_PRINT_CREO);
        exportTo3DPrint.setSelected(false);
        belsatec.tools.UsageTrackingTools.register(exportTo3DPrint, "ResImg3D.L_GUIDE_PRINT_CREO", "GuideCreation");
        final javax.swing.JButton createwButton = new JButton("WYSIWYG");
        createwButton.setOpaque(false);
        createwButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                createModel();
                m_UI.archMode(false, false);
            }
        });
        belsatec.uikit.PanelFactory.createRoundShadedBorder(createwButton,false);
        belsatec.tools.UsageTrackingTools.register(createwButton, "WYSIWYG", "GuideCreation");

        m_Progress = new JProgressBar(0, 0, 100);
        m_Progress.setOpaque(false);
        Dimension di = m_Progress.getPreferredSize();
        di.width = 251;
        m_Progress.setMinimumSize(di);
        m_Progress.setSize(di);
        m_Progress.setPreferredSize(di);
        m_Progress.setMaximumSize(di);
        m_Progress.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        m_Progress.setAlignmentY(java.awt.Component.TOP_ALIGNMENT);

        JPanel panelL = belsatec.uikit.PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        panelL.add(Box.createHorizontalGlue());
        JLabel main_label = new JLabel(ResImg3D.L_GUIDE_DESIGN);
        main_label.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        main_label.setAlignmentY(JLabel.CENTER_ALIGNMENT);
        panelL.add(main_label);
        panelL.add(Box.createHorizontalGlue());
        JLabel dummy = new JLabel(ResUI.loadIcon("i_image_close_primary.png"));
        // The action variable is reused for the title-bar close button, which calls the dialog's
        // onCancel.
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_OptionsDialog.onCancel();
            }
        };
        final AbstractButton btn = UITools.createButton(action, ResUI.loadImageIcon("i_image_close_primary.png",true),
                ResUI.loadImageIcon("i_image_close_selected.png",true),ResUI.loadImageIcon("i_image_close_selected.png",true), ResImg.TIP_IMAGE_CLOSE, "ResImg.TIP_IMAGE_CLOSE",new Dimension(16,16));
        btn.setAlignmentY(Component.CENTER_ALIGNMENT);
        panelL.add(btn);
        panelL.add(Box.createHorizontalStrut(4));
        panelL.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth, (int) main_label.getPreferredSize().height));
        m_Layout.add(panelL);
        m_Layout.add(Box.createVerticalStrut(8));
        // The title background is set on a later Swing pass, after the layout has been built.
        SwingUtilities.invokeLater( ()-> {
            panelL.setOpaque(true);
            panelL.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
        });
        
        // The seven steps are added as collapsible panels in order. Steps 2 and 3 start closed,
        // and the others start open.
        PanelFiFo panelFiFo = new PanelFiFo(true);

        JPanel a0 = getFiFoPanel(panelFiFo,0,insertionPanel, ResImg3D.L_GUIDE_STEP1_INSERTION_DIRECTION);
        m_Layout.add(a0);
	    m_Layout.add(Box.createVerticalStrut(8));

        JPanel a1 = getFiFoPanel(panelFiFo,1,drawingPanel, ResImg3D.L_GUIDE_STEP2_ACTIVE_AREA);
        m_Layout.add(a1);
	    m_Layout.add(Box.createVerticalStrut(8));

        JPanel a2 = getFiFoPanel(panelFiFo,2,guideOptionsPanel, ResImg3D.L_GUIDE_STEP3_GUIDE_OPTIONS);
        panelFiFo.close(2);
        m_Layout.add(a2);
	    m_Layout.add(Box.createVerticalStrut(8));

        JPanel a3 = getFiFoPanel(panelFiFo,3,sleevePanel, ResImg3D.L_GUIDE_STEP4_HOLDER_PARAMETERS);
        panelFiFo.close(3);
        m_Layout.add(a3);
	    m_Layout.add(Box.createVerticalStrut(8));

        JPanel a4 = getFiFoPanel(panelFiFo,4,previewPanel, ResImg3D.L_GUIDE_STEP5_PREVIEW);
        m_Layout.add(a4);
	    m_Layout.add(Box.createVerticalStrut(8));

        JPanel a5 = getFiFoPanel(panelFiFo,5,editPanel, ResImg3D.L_GUIDE_STEP6_MODIFY);
        m_Layout.add(a5);
	    m_Layout.add(Box.createVerticalStrut(8));

        JPanel a6 = getFiFoPanel(panelFiFo,6,createPanel, ResImg3D.L_GUIDE_STEP7_FINALIZE);
        m_Layout.add(a6);
	    m_Layout.add(Box.createVerticalStrut(8));


        // Each step panel is capped at the control panel width and its preferred height, so
        // BoxLayout does not stretch it to fill extra vertical space.
        insertionPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) insertionPanel.getPreferredSize().height));
        drawingPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) drawingPanel.getPreferredSize().height));
        guideOptionsPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) guideOptionsPanel.getPreferredSize().height));
        sleevePanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) sleevePanel.getPreferredSize().height));
        previewPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) previewPanel.getPreferredSize().height));
        editPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) editPanel.getPreferredSize().height));
        createPanel.setMaximumSize(new Dimension(AbstractUI.m_ControlPanelWidth,
                (int) createPanel.getPreferredSize().height));

        Point p = m_UI.getLocationOnScreen();
        java.awt.Dimension ss = m_UI.getSize();
        java.awt.Dimension cs = m_OptionsDialog.getSize();
        // The dialog's right edge is aligned with the UI's right edge, 125 pixels above the UI's
        // top. For example, a UI at x=100 with width 1200 and a dialog width of 300 puts the
        // dialog at x=1000.
        m_OptionsDialog
            .setLocation(
                    p.x + ss.width - cs.width - 0,
                    p.y - 125);
        // Bounding box of the visible dental model in voxel units. It starts at ±999999, so the
        // log shows those values if no model has an indexed triangle array.
        float lminz = 999999;
        float lmaxz = -999999;
        float lminy = 999999;
        float lmaxy = -999999;
        float lminx = 999999;
        float lmaxx = -999999;

        Vector<ControlledOverlay3D> css = m_RendererPanel.getCubeRenderer().getControlledShapes();
        for ( ControlledOverlay3D c : css ) {
            if (c instanceof ControlledOverlay3D) {
                if ((c.isDentalModel()) && (c.isVisible()))
                {
                    Shape3D shape = c.getShape();
                    Geometry geom = shape.getGeometry();

                    if (geom instanceof IndexedTriangleArray) {
                        IndexedTriangleArray ta = (IndexedTriangleArray) geom;
                        Transform3D tf = new Transform3D();
                        c.getTransform(tf);
                        int i = ta.getVertexCount();
                        Point3f coords3f[] = getCoordinates(ta);

                        // Flip Z relative to the last slice index of the voxel cube.
                        float zm1 = getVoxelCube().getSizeZ() - 1;
                        // Each vertex is moved by the model transform into scene millimeters and
                        // divided by pixelsize. For example, z = 12 mm at 0.15 mm per voxel gives
                        // 80, and with 200 slices zm1 is 199, so the flipped z is 119.
                        for (int j = 0; j < i; j++) {
                            tf.transform(coords3f[j]);
                            coords3f[j].z = (float) (coords3f[j].z / pixelsize);
                            coords3f[j].y = (float) (coords3f[j].y / pixelsize);
                            coords3f[j].x = (float) (coords3f[j].x / pixelsize);
                            coords3f[j].z = zm1 - coords3f[j].z;
                            if (coords3f[j].z < lminz) {
                                lminz = coords3f[j].z;
                            }
                            if (coords3f[j].z > lmaxz) {
                                lmaxz = coords3f[j].z;
                            }
                            if (coords3f[j].y < lminy) {
                                lminy = coords3f[j].y;
                            }
                            if (coords3f[j].y > lmaxy) {
                                lmaxy = coords3f[j].y;
                            }
                            if (coords3f[j].x < lminx) {
                                lminx = coords3f[j].x;
                            }
                            if (coords3f[j].x > lmaxx) {
                                lmaxx = coords3f[j].x;
                            }

                        }
                    }
                }
            }
        }
        // The bounding box is only written to the debug log.
        RxLogWriter.LOG.debug("BOUNDING BOX1:X:" + lminx + "-" + lmaxx +
                " Y:" + lminy + "-" + lmaxy +
                " Z:" + lminz + "-" + lmaxz);

        // When the implant list holds more than one entry, the second entry is selected.
        if ( implant_list.size() > 1 )  implant_selection.setSelectedIndex(1);
        // Setting 2105 acts as a one-time global flag. Until it reads "1", a custom printer is
        // created from the current parameters and the flag is stored, so later entries skip this
        // step.
        String created = RxSettings.getGS(2105,"0");
        if ( ! created.equals("1") ) {
            addCustomPrinterWithCurrentParameters();
            RxSettings.insertOrUpdateSettingToGlobalSettings(2105, "1", m_baseProxy);
        }
        populate3DPrinterCombo();
        // The printer the user last chose, stored in per-user setting 2106, is reselected. If none
        // is stored, the first printer is used.
        if ( printer_selection.getItemCount() > 0 ) {
            String n = (String) RxSettings.getUserSpecificSettingFromGlobalSettings(2106, "", m_currentUser.getPersonID());
            if ( n.length() > 0 ) {
                printer_selection.setSelectedItem(n);
            } else {
                printer_selection.setSelectedIndex(0);
            }
        }
        // Deferred setup runs on the Swing thread. It marks the panel as called from guide mode
        // and backs up the transparency before applying 64. It then maximizes the view and
        // computes the automatic insertion direction. Sleeves are built from the parsed fields,
        // and nerve, face, annotation and segmented-tooth objects are hidden.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m_RendererPanel.showAnnotationOverlay(true);
                m_RendererPanel.setDistanceBlur(false);
                m_RendererPanel.m_RayTracingPanel.m_CalledFromGuide = true;
                m_BackupTransparencyMix = m_RendererPanel.m_RayTracingPanel.getTransparencyMix();
                m_RendererPanel.m_RayTracingPanel.setTransparencyMix(init_tr_val,true);
                m_UI.maximizeR();
                m_UI.enableRestoreR(false);
                m_InsertionDirection = getAveImplantOrientation();
                calcInsertion(false);
                parseTextFields(-1,false);
                updateSleeves();
                m_UI.m_NerveObjGrp.eyeSelected(false);
                m_UI.m_ProfaceObjGrp.eyeSelected(false);
                m_UI.m_ProfaceObjGrp.allEyesSelected(false);
                m_UI.m_AnnotationObjBGrp.eyeSelected(false);
                m_UI.m_SegmentedToothObjGrp.eyeSelected(false);
                m_RendererPanel.updateJava3D();
            }
        });
        // The threshold slider is set to 4095 and the background switches to dark mode. The old
        // background color is kept for exit.
        m_UI.m_RendThresholdSlider.setValue(4095);
        old_rend_color = m_RendererPanel.m_RayTracingPanel.m_BGColor;
        m_RendererPanel.m_RayTracingPanel.m_BGColor = QuickColorChooser.DARK_MODE;
        // The modify tools stay disabled until a preview computation has finished.
        enableModifyTools(false);
        return true;
    }
}
