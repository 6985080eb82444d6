/*
 * Builds the toolbar buttons of a 3D volume imaging panel. createButtons wraps each command in a
 * Swing action: capture, stitch, import, export, print, view, image and launch. It creates the
 * button through XRayModule.createButton and files it in m_Buttons plus a group list such as
 * m_CaptureButtons or m_OutputButtons. Whether a button joins the lists depends on feature
 * licences from m_App, on local settings read through CLocalSettings and m_SettingsDelegator, on
 * system properties and on the platform. createButtons reads m_App, m_BaseProxy,
 * m_SettingsDelegator and m_smartFeature directly, so they must be set before it runs. Handlers
 * such as onCaptureCBCT run only when a button is pressed.
 */
package torrotor.module;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.RxPanel;

import renvitec.module.GenericPortalExportTools;
import renvitec.module.XRayModule;
import torrotor.res.ResImg3D;
import torrotor.tools.VolumeImagingServiceImpl;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.melmetra.LaunchTarget;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;

public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle {

    /**
     * Used only by the two order-service buttons, which call exportImplantsToMaterialise with 1 or
     * 2; it must be set before either button is pressed.
     */
    private VolumeImagingServiceImpl volumeImagingServices;
    /**
     * Passed to DbTools.getDefaultLaunchTarget and to the generic portal button builder in
     * createButtons, so it must be non-null before that method runs.
     */
    public IBaseProxy m_BaseProxy;
    /**
     * Source of every isFeatureLicensed check in createButtons; those checks are made once, so a
     * licence change after the buttons exist does not add or remove any of them.
     */
    public IRxApplication m_App;
    /**
     * Read for setting keys 416, 423, 7002 and the five preset keys; a button joins the lists only
     * when its key reads exactly 1.
     */
    private SettingsDelegator m_SettingsDelegator;

    /**
     * Used by the capture button only when the KEY_B_VISO_CAPTURE property is true; the other
     * capture paths go through onCaptureCBCT.
     */
    private IImagingServices m_ImagingServices;

    /**
     * Individual button references, all null until createButtons runs. Some are created even when
     * licences or settings keep them out of m_Buttons, so a non-null field does not mean the
     * button is shown.
     */
    protected AbstractButton m_ButtonExport;
    protected AbstractButton m_ButtonExportSTL;
    protected AbstractButton m_ButtonPrint;
    protected AbstractButton m_ButtonReset3DView;
    protected AbstractButton m_ButtonIOScanImport;
    public AbstractButton m_ButtonProperties;
    protected AbstractButton m_ButtonRadiology;
    private AbstractButton m_ButtonImport;
    private AbstractButton m_ButtonCaptureCBCT;
    private AbstractButton m_ButtonCaptureImpression;
    private AbstractButton m_ButtonEliminateArtifacts;
    protected AbstractButton m_ButtonStitch;
    protected AbstractButton m_ButtonAiSegmentation;
    protected AbstractButton m_ButtonDicomPrint;
    protected AbstractButton m_ButtonDicomStorage;
    protected AbstractButton m_ButtonLaunchApp;
    private AbstractButton m_GenericPortalLaunchButton;
    protected AbstractButton m_ButtonLaunchCodiagnostix;
    protected AbstractButton m_ButtonLaunchDolphin;
    protected AbstractButton m_ButtonLaunchNobel;
    protected AbstractButton m_ButtonLaunchSimplant;
    protected AbstractButton m_ButtonSave2D;
    protected AbstractButton m_ButtonSave3DView;
    protected AbstractButton m_ButtonExportTo3DDiagnostix;
    protected AbstractButton m_ButtonExportTo360Imaging;
    protected AbstractButton m_ButtonExportToMaestro;
    protected AbstractButton m_ButtonCeph;
    protected AbstractButton m_ButtonCloud;
    protected AbstractButton m_ButtonDDXCloud;
    protected AbstractButton m_SelectImage;
    protected AbstractButton m_ButtonDeleteImage;

    /**
     * Capture-group buttons in creation order: CBCT capture, impression capture, artifact
     * elimination, stitch and, when shown, the smart tools button.
     */
    protected LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<>();

    /**
     * Every shown button in toolbar order. createButtons appends a final null entry, so code that
     * walks this list meets a null as its last element.
     */
    public LinkedList<AbstractButton> m_Buttons = new LinkedList<>();
    /**
     * Input group; the import button is inserted at index 0 so it stays first regardless of what
     * else is added.
     */
    protected LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();
    protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();
    protected LinkedList<AbstractButton> m_ExportButtons = new LinkedList<>();
    protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();
    protected LinkedList<AbstractButton> m_ImageButtons = new LinkedList<>();
    protected LinkedList<AbstractButton> m_LaunchButtons = new LinkedList<>();

    /**
     * Both start at 1000; the stitch button sets both to 0 just before calling onStitch, so the
     * first stitch from the toolbar sees 0 rather than 1000.
     */
    private double m_MinStitchX = 1000;
    private double m_MinStitchY = 1000;
    /**
     * A non-zero value makes createButtons build the smart tools button on non-macOS platforms; it
     * is read once, so it must be set before createButtons.
     */
    public int m_smartFeature = 0;

    /**
     * Builds every button in a fixed order, and that order is the order they appear in m_Buttons
     * and the group lists. Calling it twice appends a second set to the same lists, since nothing
     * clears them first.
     */
    protected void createButtons() {
        // Read once and reused to gate both order-service buttons further down.
        boolean implantEnabled = m_App.isFeatureLicensed(104);

        Action action = null;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean artefactElim = false;
                // The property is read on each press, not at creation, so changing it takes effect
                // on the next click without rebuilding the toolbar.
                boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
                if(isViso) {
                    m_ImagingServices.onCaptureViso();
                } else {
                    // The CBCT path passes false for all flags; the impression and artifact
                    // buttons differ only in which boolean they set to true.
                    onCaptureCBCT(false, false, null, false);
                }
            }
        };
        // Arguments are the action, the normal icon, its _s variant, a null, the tooltip, two
        // false flags, the label and the label's resource name as text.
        m_ButtonCaptureCBCT = XRayModule.createButton(action, ResImg3D.loadIcon("i_xpan.png"), ResImg3D.loadIcon("i_xpan_s.png"), null, ResImg3D.TIP_CAPTURE, false, false, ResImg.L_TB_3DH_CAPTURE, "ResImg.L_TB_3DH_CAPTURE");
        m_Buttons.add(m_ButtonCaptureCBCT);
        // Listed both in the full toolbar and in the capture group.
        m_CaptureButtons.add(m_ButtonCaptureCBCT);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same call as plain CBCT capture except the fourth argument is true.
                onCaptureCBCT(false, false, null, true);
            }
        };
        m_ButtonCaptureImpression = XRayModule.createButton(action, ResImg3D.loadIcon("i_ximpression.png"), ResImg3D.loadIcon("i_ximpression_s.png"), null, ResImg3D.TIP_IMPRESSION_CAPTURE, false, false, ResImg3D.L_IMPRESSION_CAPTURE, "ResImg3D.L_IMPRESSION_CAPTURE");
        m_Buttons.add(m_ButtonCaptureImpression);
        m_CaptureButtons.add(m_ButtonCaptureImpression);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean artefactElim = true;
                // Same call as plain CBCT capture except the second argument is true.
                onCaptureCBCT(false, true, null, false);
            }
        };
        m_ButtonEliminateArtifacts = XRayModule.createButton(action, ResImg3D.loadIcon("icon_xartefact.png"), ResImg3D.loadIcon("icon_xartefact_s.png"), null, ResImg3D.TIP_ARTEFACT_REMOVAL, false, false, ResImg.L_TB_3DH_ARTEFACT_REMOVAL, "ResImg.L_TB_3DH_ARTEFACT_REMOVAL");
        m_Buttons.add(m_ButtonEliminateArtifacts);
        m_CaptureButtons.add(m_ButtonEliminateArtifacts);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The minima are reset before onStitch, so a toolbar stitch always starts from 0
                // instead of the 1000 they hold initially.
                m_MinStitchX = 0;
                m_MinStitchY = 0;
                onStitch(null, false);
            }
        };
        // The property only picks the icon pair; the action, tooltip and label are the same in
        // both branches.
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
            m_ButtonStitch = XRayModule.createButton(action, ResImg3D.loadIcon("i_stitch2.png"), ResImg3D.loadIcon("i_stitch2_s.png"), null, ResImg3D.TIP_STITCHING, false, false, ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING");
        } else {
            m_ButtonStitch = XRayModule.createButton(action, ResImg3D.loadIcon("i_stitch.png"), ResImg3D.loadIcon("i_stitch_s.png"), null, ResImg3D.TIP_STITCHING, false, false, ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING");
        }
        m_Buttons.add(m_ButtonStitch);
        m_CaptureButtons.add(m_ButtonStitch);

        boolean showSmartIcon = m_smartFeature != 0;
        // The smart tools button needs two conditions: the platform must not be macOS and
        // m_smartFeature must be non-zero. If either fails, m_ButtonAiSegmentation stays null and
        // the capture group has four entries.
        if (!RxTools.isMacOS()) {
          if (showSmartIcon) {
                action = new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        onAiSegmentation();
                    }
                };
                m_ButtonAiSegmentation = XRayModule.createButton(action, ResImg3D.loadIcon("i_smart_tools_robot.png"), ResImg3D.loadIcon("i_smart_tools_robot_s.png"), null, ResImg3D.L_START + " " + ResImg3D.L_SMART_TOOLS, false, false, ResImg3D.L_SMART_TOOLS, "ResImg3D.L_SMART_TOOLS");
                m_Buttons.add(m_ButtonAiSegmentation);
                m_CaptureButtons.add(m_ButtonAiSegmentation);
            }
        }

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RxLogWriter.LOG.error("Img3DModule:createButtons() -> action 1 performed... onImport3DFiles");
                // onImport3DFiles runs on a new thread so the event dispatch thread stays free
                // during the import. Each press starts its own thread, so two quick presses run
                // two imports at once.
                Thread import3DThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onImport3DFiles();
                    }
                });
                import3DThread.start();
            }
        };

        AbstractButton button;

        button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicom.png"), ResImg.loadIcon("icon_import_dicom_s.png"), null, ResImg3D.TIP_IMPORT_MF, false, false, ResImg.L_TB_3DH_IMPORT_MF, "ResImg.L_TB_3DH_IMPORT_MF");

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RxLogWriter.LOG.error("Img3DModule:createButtons() -> action 2 performed... onImport3DFiles");
                Thread import3DThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onImport3DFiles();
                    }
                });
                import3DThread.start();
            }
        };

        button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicom_sf.png"), ResImg.loadIcon("icon_import_dicom_sf_s.png"), null, ResImg3D.TIP_IMPORT_SF, false, false, ResImg.L_TB_3DH_IMPORT_SF, "ResImg.L_TB_3DH_IMPORT_SF");

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RxLogWriter.LOG.error("Img3DModule:createButtons() -> action 3 performed... onImport3DFiles");
                Thread import3DThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onImport3DFiles();
                    }
                });
                import3DThread.start();
            }
        };

        // Its action starts the import thread described above.
        m_ButtonImport = XRayModule.createButton(action, ResImg.loadIcon("icon_import.png"), ResImg.loadIcon("icon_import_s.png"), null, ResImg3D.TIP_3D_IMPORT, false, false, ResImg.L_IMPORT, "ResImg.L_IMPORT");

        m_App.isFeatureLicensed(127);
        m_Buttons.add(m_ButtonImport);
        // Index 0 puts the import button at the front of the input group.
        m_InputButtons.add(0, m_ButtonImport);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onImportIOS(e);
            }
        };

        m_ButtonIOScanImport = XRayModule.createButton(action, ResImg3D.loadIcon("i_imp_planscan.png"), ResImg3D.loadIcon("i_imp_planscan_s.png"), null, ResImg3D.TIP_FIT_MODEL, false, false, ResImg3D.L_FIT_MODEL, "ResImg3D.L_FIT_MODEL");

        // The model-fit import joins m_Buttons but no group list.
        m_Buttons.add(m_ButtonIOScanImport);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both flags false; the same method may be reached elsewhere with other flags.
                onExportImage(false, false);
            }
        };

        m_ButtonExport = XRayModule.createButton(action, ResImg.loadIcon("i_export_32.png"), ResImg.loadIcon("i_export_32_s.png"), null, ResImg3D.TIP_EXPORT, false, false, ResImg.L_TB_3DH_EXPORT, "ResImg.L_TB_3DH_EXPORT");

        m_Buttons.add(m_ButtonExport);
        // The export group holds only this button.
        m_ExportButtons.add(m_ButtonExport);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onPrint(e);
            }
        };

        m_ButtonPrint = XRayModule.createButton(action, ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), null, ResImg.TIP_PRINT_EDITOR, false, false, ResImg.L_TB_3DH_PRINT_EDITOR, "ResImg.L_TB_3DH_PRINT_EDITOR");

        m_Buttons.add(m_ButtonPrint);
        m_OutputButtons.add(m_ButtonPrint);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDicomPrint();
            }
        };

        m_ButtonDicomPrint = XRayModule.createButton(action, ResImg.loadIcon("icon_dicom_print.png"), ResImg.loadIcon("icon_dicom_print_s.png"), null, ResImg.TIP_DICOM_PRINT_EDITOR, false, false, ResImg.L_TB_3DH_DICOM_PRINT, "ResImg.L_TB_3DH_DICOM_PRINT");

        // DICOM print is shown when either feature 107 or 108 is licensed. DICOM storage further
        // down needs 108. For example, with only 107 licensed, print is shown and storage is not.
        boolean dicomprintEnabled = m_App.isFeatureLicensed(107);
        boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
        if (dicomprintEnabled || dicomfullEnabled) {
            m_Buttons.add(m_ButtonDicomPrint);
            m_OutputButtons.add(m_ButtonDicomPrint);
        }

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDicomStorage();
            }
        };

        m_ButtonDicomStorage = XRayModule.createButton(action, ResImg.loadIcon("icon_dicom_storage.png"), ResImg.loadIcon("icon_dicom_storage_s.png"), null, ResImg.TIP_DICOM_STORAGE, false, false, ResImg.L_TB_3DH_DICOM_STORAGE, "ResImg.L_TB_3DH_DICOM_STORAGE");
        if (dicomfullEnabled) {
            m_Buttons.add(m_ButtonDicomStorage);
            m_OutputButtons.add(m_ButtonDicomStorage);
        }

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The pressed button is passed on as the component, so onLaunchApp gets the
                // control it was started from; the cast relies on the event source being a
                // Component.
                onLaunchApp((Component) e.getSource());
            }
        };

        String launchToolTip = ResImg.TIP_LAUNCH_APP;
        // Looked up once when the buttons are built. If no target comes back, or it has no name,
        // the generic launch tooltip stays.
        LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 8);
        if (target != null && target.getName() != null) {
            launchToolTip = target.getName();
        }
        m_ButtonLaunchApp = XRayModule.createButton(action, ResImg.loadIcon("icon_launch_app.png"), ResImg.loadIcon("icon_launch_app_s.png"), null, ResImg.TIP_LAUNCH_APP, false, false, ResImg.L_TB_3DH_LAUNCH, "ResImg.L_TB_3DH_LAUNCH");
        // Replaces the tooltip given to createButton with the target's name when one was found.
        m_ButtonLaunchApp.setToolTipText(launchToolTip);

        m_Buttons.add(m_ButtonLaunchApp);
        m_OutputButtons.add(m_ButtonLaunchApp);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onExportImageSTL();
            }
        };

        m_ButtonExportSTL = XRayModule.createButton(action, ResImg.loadIcon("icon_plan_stl_export.png"), ResImg.loadIcon("icon_plan_stl_export_s.png"), null, "Export Objects as STLs", false, false, ResImg.L_TB_3DH_EXPORT_PLAN_STL, "Exp. Objects");

        m_Buttons.add(m_ButtonExportSTL);
        // The object STL export is always added to the output group, with no licence or setting
        // check.
        m_OutputButtons.add(m_ButtonExportSTL);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCloudExport(null, false);
            }
        };

        m_ButtonCloud = XRayModule.createButton(action, ResImg.loadIcon("i_cloud_export.png"), ResImg.loadIcon("i_cloud_export_s.png"), null, ResImg.TIP_EXPORT_CLOUD, false, false, ResImg.L_TB_H_CLOUD_EXPORT, "ResImg.L_TB_H_CLOUD_EXPORT");

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDDXExport();
            }
        };

        // The cloud button is created before this one, but the DDX button is added first when both
        // are enabled, so DDX precedes cloud in the lists.
        m_ButtonDDXCloud = XRayModule.createButton(action, ResImg.loadIcon("i_ddx_export.png"), ResImg.loadIcon("i_ddx_export_s.png"), null, ResImg.TIP_EXPORT_DDX, false, false, ResImg.L_TB_H_DDX_EXPORT, "ResImg.L_TB_H_DDX_EXPORT");

        // Shown only when local setting 406 reads exactly 1.
        if (CLocalSettings.getIntVal(406) == 1) {
            m_Buttons.add(m_ButtonDDXCloud);
            m_OutputButtons.add(m_ButtonDDXCloud);
        }

        // Shown only when local setting 407 reads 1; this read uses the three-argument form of
        // getIntVal, unlike the read of 406.
        if (CLocalSettings.getIntVal(407, 1, true) == 1) {
            m_Buttons.add(m_ButtonCloud);
            m_OutputButtons.add(m_ButtonCloud);
        }

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Argument 1 selects the first order service; the next button passes 2.
                volumeImagingServices.exportImplantsToMaterialise(1);
            }
        };

        m_ButtonExportTo3DDiagnostix = XRayModule.createButton(action, ResApp.loadIcon("i_quick_launch_3ddiagnostix.png"), null, null, ResImg3D.TIP_ORDER_GUIDE_3DDIAGNOSTIX, false, false, ResImg3D.L_ORDER_SERVICES, "ResImg3D.L_ORDER_SERVICES");

        // Needs both feature 104 and setting 416 equal to 1; otherwise the button exists but is
        // not shown.
        if (implantEnabled && m_SettingsDelegator.getIntVal(416) == 1) {
            m_Buttons.add(m_ButtonExportTo3DDiagnostix);
            m_LaunchButtons.add(m_ButtonExportTo3DDiagnostix);
        }

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                volumeImagingServices.exportImplantsToMaterialise(2);
            }
        };

        m_ButtonExportTo360Imaging = XRayModule.createButton(action, ResApp.loadIcon("i_quick_launch_360_imaging.png"), null, null, ResImg3D.TIP_ORDER_GUIDE_360IMAGING, false, false, ResImg3D.L_ORDER_SERVICES, "ResImg3D.L_ORDER_SERVICES");

        // Same rule as above with setting 423 in place of 416.
        if (implantEnabled && m_SettingsDelegator.getIntVal(423) == 1) {
            m_Buttons.add(m_ButtonExportTo360Imaging);
            m_LaunchButtons.add(m_ButtonExportTo360Imaging);
        }

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSave3DView();
            }
        };

        button = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_save.png"), ResImg.loadIcon("i_print_editor_save_s.png"), null, ResImg3D.TIP_SAVE_VIEW, false, false, ResImg.L_TB_3DH_SAVE_VIEW, "ResImg.L_TB_3DH_SAVE_VIEW");

        m_Buttons.add(button);
        m_ButtonSave3DView = button;
        // Save-view and reset-view make up the view group.
        m_ViewButtons.add(button);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onResetView();
            }
        };

        button = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_reset.png"), ResImg3D.loadIcon("i_xplor_reset_s.png"), null, ResImg3D.TIP_RESET_VIEW, false, false, ResImg.L_TB_3DH_RESET_VIEW, "ResImg.L_TB_3DH_RESET_VIEW");

        // Starts unselected.
        button.setSelected(false);
        m_Buttons.add(button);
        m_ButtonReset3DView = button;
        m_ViewButtons.add(button);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSave2D(e);
            }
        };

        m_ButtonSave2D = XRayModule.createButton(action, ResImg3D.loadIcon("i_2D_dlg.png"), ResImg3D.loadIcon("i_2D_dlg_s.png"), null, ResImg3D.TIP_SAVE_2D_VIEW, false, false, ResImg.L_TB_3DH_SAVE_2D_VIEW, "ResImg.L_TB_3DH_SAVE_2D_VIEW");

            m_Buttons.add(m_ButtonSave2D);
            // Save-2D is always added, with no licence or setting check.
            m_ImageButtons.add(m_ButtonSave2D);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCreateCeph(e);
            }
        };
        // The medical property swaps the icons, tooltip and label, but both variants run the same
        // onCreateCeph action.
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
            m_ButtonCeph = XRayModule.createButton(action, ResImg3D.loadIcon("i_transilu.png"), ResImg3D.loadIcon("i_transilu_s.png"), null, ResImg3D.TIP_TRANSILU, false, false, ResImg3D.L_TRANSILU, "ResImg3D.L_TRANSILU");
        } else {
            m_ButtonCeph = XRayModule.createButton(action, ResImg3D.loadIcon("i_skull_right_32.png"), ResImg3D.loadIcon("i_skull_right_32_s.png"), null, ResImg3D.TIP_CEPH, false, false, ResImg3D.L_CEPH, "ResImg3D.L_CEPH");
        }

        m_Buttons.add(m_ButtonCeph);
        m_ImageButtons.add(m_ButtonCeph);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRadiologyButton();
            }
        };

        // Unlike the other buttons, the sixth createButton argument is true here.
        m_ButtonRadiology = XRayModule.createButton(action, ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"), null, ResImg.TT_OPEN_FINDINGS_DLG, true, false, ResImg.L_FINDINGS, "ResImg.L_FINDINGS");

        m_ButtonRadiology.setSelected(false);
        // Shown only when feature 125 is licensed; otherwise the field still holds an unshown
        // button.
        boolean radiologyLicensed = m_App.isFeatureLicensed(125);
        if(radiologyLicensed) {
            m_Buttons.add(m_ButtonRadiology);
            m_ImageButtons.add(m_ButtonRadiology);
        }

        m_SelectImage = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"), null, ResImg3D.TIP_SELECT_VOLUME, false, false, "Select Image", "Select Image");
        m_SelectImage.setSelected(false);
        m_SelectImage.setEnabled(true);

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onShowProperties();
            }
        };

        button = XRayModule.createButton(action, ResImg3D.loadIcon("i_volume_properties.png"), ResImg3D.loadIcon("i_volume_properties_s.png"), null, ResImg3D.TIP_PROPERTIES, false, false, ResImg.L_TB_3DH_PROPERTIES, "ResImg.L_TB_3DH_PROPERTIES");

        m_ImageButtons.add(button);
        // Properties and delete join only the image group, never m_Buttons.
        m_ButtonProperties = button;

        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onDelete();
            }
        };

        button = XRayModule.createButton(action, ResImg3D.loadIcon("i_volume_delete.png"), ResImg3D.loadIcon("i_volume_delete_s.png"), null, ResImg3D.TIP_INACTIVATE, false, false, ResImg.L_TB_3DH_INACTIVATE, "ResImg.L_TB_3DH_INACTIVATE");

        m_ImageButtons.add(button);
        // The image group ends with the delete button, after save-2D, ceph, the radiology button
        // when licensed, and properties.
        m_ButtonDeleteImage = button;

        // Add buttons for launching third party software

        // Generic button
        Consumer<LaunchTarget> buttonLAction = x -> {
            // The generic portal passes the chosen target's name with true; the preset buttons
            // below pass a fixed name with false.
            onLaunchApp(x.getName(), true);
        };
        AbstractButton genericPortalLaunchButton = GenericPortalExportTools.buildGenericPortalButton(buttonLAction, m_BaseProxy, m_App);
        // The builder may return null. The button is shown only when it is non-null and setting
        // 7002 reads 1; otherwise m_GenericPortalLaunchButton stays null.
        if(genericPortalLaunchButton != null && m_SettingsDelegator.getIntVal(7002) == 1) {
            m_Buttons.add(genericPortalLaunchButton);
            m_LaunchButtons.add(genericPortalLaunchButton);
            m_GenericPortalLaunchButton = genericPortalLaunchButton;
        }

        // Connections presets; each setting key decides whether its preset button is shown
        int[] launch_keys = {410, 411, 413, 414, 417};
        // Three icon names per preset in the same order as launch_keys. Only the first two of each
        // triple are loaded, at indexes c*3 and c*3+1; for example, preset c=2 uses entries 6 and
        // 7.
        String[] launch_icons = {"i_quick_launch_codiagnostix.png", "i_quick_launch_codiagnostix_s.png", "i_quick_launch_codiagnostix_h.png", "i_quick_launch_dolphin.png", "i_quick_launch_dolphin_s.png", "i_quick_launch_dolphin_h.png", "i_quick_launch_nobel.png", "i_quick_launch_nobel_s.png", "i_quick_launch_nobel_h.png", "i_quick_launch_simplant.png", "i_quick_launch_simplant_s.png", "i_quick_launch_simplant_h.png", "i_quick_launch_maestro.png", "i_quick_launch_simplant_s.png", "i_quick_launch_simplant_h.png"};
        // Labels and target names are parallel to launch_keys by index, so the five arrays must
        // stay in step when a preset is added or removed.
        String[] launch_button_texts = {ResImg3D.L_LAUNCH_PRESET_CODIAGNOSTIX, ResImg3D.L_LAUNCH_PRESET_DOLPHIN, ResImg3D.L_LAUNCH_PRESET_NOBEL, ResImg3D.L_LAUNCH_PRESET_SIMPLANT, ResImg3D.L_LAUNCH_PRESET_MAESTRO};
        String[] launch_target_names = {"PRESET_CODIAGNOSTIX", "PRESET_DOLPHIN", "PRESET_NOBEL", "PRESET_SIMPLANT", "PRESET_ORTHOSTUDIO"};
        int c = 0;
        for (int launch_key : launch_keys) {
            // A fixed copy of c for the anonymous action; c itself changes each pass and cannot be
            // captured.
            int count = c;
            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The target name is looked up by the captured index when the button is
                    // pressed.
                    onLaunchApp(launch_target_names[count], false);
                }
            };
            // The label resource argument is empty here, unlike the other buttons.
            AbstractButton buttonLaunchPreset = XRayModule.createButton(action, ResApp.loadIcon(launch_icons[c * 3 + 0]), ResApp.loadIcon(launch_icons[c * 3 + 1]), null, ResImg.TIP_LAUNCH_APP, false, false, launch_button_texts[c], "");

            // A preset is shown only when its own setting key reads 1.
            if (m_SettingsDelegator.getIntVal(launch_key) == 1) {
                m_Buttons.add(buttonLaunchPreset);
                m_LaunchButtons.add(buttonLaunchPreset);
            }
            // Every preset button is stored in its field whether or not it was shown; the fifth
            // goes into m_ButtonExportToMaestro.
            switch (count) {
                case 0:
                    m_ButtonLaunchCodiagnostix = buttonLaunchPreset;
                    break;
                case 1:
                    m_ButtonLaunchDolphin = buttonLaunchPreset;
                    break;
                case 2:
                    m_ButtonLaunchNobel = buttonLaunchPreset;
                    break;
                case 3:
                    m_ButtonLaunchSimplant = buttonLaunchPreset;
                    break;
                case 4:
                    m_ButtonExportToMaestro = buttonLaunchPreset;
                    break;
                default:
                    break;
            }
            // Advances the index shared by the icon, label and target-name arrays.
            c++;
        }

        // The trailing null is appended after every real button, so it is always the last element
        // of m_Buttons.
        m_Buttons.add(null);
    }
}
