/*
 * Builds the toolbar of an X-ray imaging panel. createButtons wraps each user command in an
 * AbstractAction that forwards to an on* handler, then turns it into a button with createButton.
 * Every listed button goes into m_Buttons, and most also go into one role list (capture, input,
 * view, import, export or output). Which buttons appear depends on the static m_DidapiWrapper, the
 * Viso capture property, features licensed by m_App, a server setting read through m_BaseProxy,
 * and local setting values. m_App and m_BaseProxy must be set before createButtons runs, and the
 * lists are never cleared, so a second call appends a second set of buttons.
 */
package renvitec.module;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.function.Consumer;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import vallanix.tools.ServerSettingConstants;
import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.melmetra.LaunchTarget;
import sellemex.iclient.IImagingServices;

import romexisdidapiw.DidapiWrapper;

/**
 * XRay Imaging module.
 */
public class XRayModule extends RxPanel
		implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener,
		IPersistenceListener, ISecondOpinionSynchronizer {

	/**
	 * Server proxy
	 */
	private IBaseProxy m_BaseProxy;

	/**
	 * The application
	 */
	protected IRxApplication m_App;

	/** DIDAPI wrapper handling the devices which use the Didapi communication solution.
	 */
	public static DidapiWrapper m_DidapiWrapper = null;

	/**
	 * List of capture buttons
	 */
	private final LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<>();


	/**
	 * List of module buttons
	 */
	protected final LinkedList<AbstractButton> m_Buttons = new LinkedList<>();


	/**
	 * List of input buttons of module
	 * (Buttons for capturing devices)
	 */
	protected final LinkedList<AbstractButton> m_InputButtons = new LinkedList<>();

	/**
	 * List of view buttons of module
	 */
	protected final LinkedList<AbstractButton> m_ViewButtons = new LinkedList<>();

	/**
	 * List of output buttons of module
	 * (Buttons for printing, exporting and launching of apps)
	 */
	protected final LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();


	/**
	* List of import buttons of the module
	 */
	protected final LinkedList<AbstractButton> m_ImportButtons = new LinkedList<>();

	/**
	 * List of export buttons of the module
	 */
	protected final LinkedList<AbstractButton> m_ExportButtons = new LinkedList<>();

	/**
	 * Button for Print editor.
	 */
	private AbstractButton m_ButtonPrintEditor;

	/**
	 * Button for DICOM Print editor.
	 */
	private AbstractButton m_ButtonDicomPrintEditor;

	/**
	 * Button for DICOM Storage
	 */
	private AbstractButton m_ButtonDicomStorage;

	/**
	 * Button for image export
	 */
	private AbstractButton m_ButtonExport;

	/**
	 * Button for app launching
	 */
	private AbstractButton m_ButtonLaunchApp;

	/**
	 * Button for showing overview
	 */
	protected AbstractButton m_ButtonShowOverview;

	/**
	 * Create the module buttons
	 */
	protected void createButtons() {

		// Reused for each button in turn; each new assignment replaces the previous action, which
		// then stays referenced only by the button built from it.
		AbstractAction action = null;
		AbstractButton button = null;

		// Read once so the capture block and the later isFirst calculation both use the same
		// value.
		boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);

		// Panoramic and cephalometric capture are offered when the DIDAPI wrapper is present or
		// when Viso capture is on, so either condition alone is enough.
		if (m_DidapiWrapper != null || isViso) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCapturePan();
				}
			};

			boolean isFirst = true;
			// The panoramic button passes true as its second flag and the ceph button passes
			// false; when this block runs, the panoramic button is the first entry in m_Buttons.
			button = createButton(action,
					ResImg.loadIcon("icon_xpan.png"),
					ResImg.loadIcon("icon_xpan_s.png"),
					ResImg.loadIcon("icon_xpan_h.png"),
					ResImg.L_PANORAMIC_EXP, false, true, ResImg.L_TB_H_PAN_EXP,
					"ResImg.L_TB_H_PAN_EXP");
			// m_Buttons collects every listed button in creation order, while the role lists hold
			// subsets, so one button can sit in two lists.
			m_Buttons.add(button);
			m_CaptureButtons.add(button);

			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCaptureCeph();
				}
			};

			button = createButton(action,
					ResImg.loadIcon("icon_xceph.png"),
					ResImg.loadIcon("icon_xceph_s.png"),
					ResImg.loadIcon("icon_xceph_h.png"),
					ResImg.L_CEPHALOMETRIC_EXP, false, false, ResImg.L_TB_H_CEPH_EXP,
					"ResImg.L_TB_H_CEPH_EXP");
			m_Buttons.add(button);
			m_CaptureButtons.add(button);
		}

		// The intraoral buttons need the DIDAPI wrapper itself; Viso capture alone does not create
		// them.
		if (m_DidapiWrapper != null) {

			// The intraoral study button exists only when feature 20 is licensed; the same feature
			// number also gates the new study and partition buttons further down.
			if (m_App.isFeatureLicensed(20)) {
				action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Differs from the plain intraoral action below only in its first
						// argument, which is true here and false there.
						onCaptureIntra(true, false, null);
					}

				};

				button = createButton(action,
						ResImg.loadIcon("icon_xintra_study.png"),
						ResImg.loadIcon("icon_xintra_study_s.png"),
						ResImg.loadIcon("icon_xintra_study_h.png"),
						ResImg.L_INTRA_STUDY_EXP, false, false, ResImg.L_TB_H_INTRA_STUDY,
						"ResImg.L_TB_H_INTRA_STUDY");
				m_Buttons.add(button);
				m_CaptureButtons.add(button);
			}

			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCaptureIntra(false, false, null);
				}
			};

			button = createButton(action,
					ResImg.loadIcon("icon_xintra.png"),
					ResImg.loadIcon("icon_xintra_s.png"),
					ResImg.loadIcon("icon_xintra_h.png"),
					ResImg.L_INTRA_EXP, false, false, ResImg.L_TB_H_INTRA_EXP,
					"ResImg.L_TB_H_INTRA_EXP");
			m_Buttons.add(button);
			m_CaptureButtons.add(button);

			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The event source is passed on as a Component, so onExposePsp receives the
					// button that was clicked; the cast holds because the source is the button
					// created below.
					onExposePsp((Component) e.getSource());
				}
			};

			button = createButton(action,
					ResImg.loadIcon("icon_xintra_psp.png"),
					ResImg.loadIcon("icon_xintra_psp_s.png"),
					ResImg.loadIcon("icon_xintra_psp_h.png"),
					ResImg.L_INTRA_PSP_EXP, false, false, ResImg.L_TB_H_INTRA_PSP,
					"ResImg.L_TB_H_INTRA_PSP");
			// Unlike the other DIDAPI buttons, the PSP button goes only into m_Buttons and not
			// m_CaptureButtons, so code that walks the capture list never sees it.
			m_Buttons.add(button);
		}

		// This is a new variable, separate from the block-scoped one above. It is true only when
		// neither capture block ran, which makes the camera button the first entry in m_Buttons.
		// For example, no wrapper and Viso off gives true, while a present wrapper gives false.
		boolean isFirst = m_DidapiWrapper == null && !isViso;

		// capturing from intraoral camera or web cam
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCaptureCam();
			}
		};

		// The camera button is created in every case, whatever the licences or devices.
		button = createButton(action,
				ResImg.loadIcon("icon_cam.png"),
				ResImg.loadIcon("icon_cam_s.png"),
				ResImg.loadIcon("icon_cam_h.png"),
				ResImg.L_CAPTURE_CAM, false, isFirst, ResImg.L_TB_H_INTRA_CAM,
				"ResImg.L_TB_H_INTRA_CAM");
		m_Buttons.add(button);
		m_InputButtons.add(button);

		// capturing Solanna images
		if(ServerSettingConstants.isServerSettingEnabled(m_BaseProxy, "SOLANNA_CONTROLSERVER_ENABLED")) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onSolannaVision();
				}
			};

			button = createButton(action,
					ResImg.loadIcon("i_solanna.png"),
					ResImg.loadIcon("i_solanna_s.png"),
					ResImg.loadIcon("i_solanna.png"),
					ResImg.L_CAPTURE_SOLANNA, false, isFirst, ResImg.L_TB_H_SOLANNA_VISION,
					"ResImg.L_TB_H_SOLANNA_VISION");
			m_Buttons.add(button);
			m_InputButtons.add(button);
		}

		// Each scanner button set is created by its own method, and only when its local setting
		// equals exactly 1; createTwainButtons is called unconditionally.
		if (CLocalSettings.getIntVal(308) == 1)
			createProScannerButtons();

		if (CLocalSettings.getIntVal(3108) == 1)
			createProScanner2Buttons();

		createTwainButtons();

		// import
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportImage();
			}
		};

		// Of the three import buttons only this one is added to m_ImportButtons; the DICOM and
		// DICOMDIR import buttons are held in m_Buttons alone.
		button = createButton(action,
				ResImg.loadIcon("icon_import.png"),
				ResImg.loadIcon("icon_import_s.png"),
				ResImg.loadIcon("icon_import_h.png"),
				ResImg.TIP_IMPORT, false, false, ResImg.L_TB_H_IMPORT_IMAGE,
				"ResImg.L_TB_H_IMPORT_IMAGE");
		m_Buttons.add(button);
		m_ImportButtons.add(button);

		// Dicom import
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportDicomImage();
			}
		};

		button = createButton(action,
				ResImg.loadIcon("icon_import_dicom.png"),
				ResImg.loadIcon("icon_import_dicom_s.png"),
				ResImg.loadIcon("icon_import_dicom_h.png"),
				ResImg.TIP_IMPORT_DICOM, false, false, ResImg.L_TB_H_DICOM_IMPORT,
				"ResImg.L_TB_H_DICOM_IMPORT");
		m_Buttons.add(button);
		
		// DICOMDIR import
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportDicomDirImages();
			}
		};

		button = createButton(action,
				ResImg.loadIcon("icon_import_dicomdir.png"),
				ResImg.loadIcon("icon_import_dicomdir_s.png"),
				ResImg.loadIcon("icon_import_dicomdir_h.png"),
				ResImg.TIP_IMPORT_DICOMDIR, false, false, ResImg.L_TB_H_DICOMDIR_IMPORT,
				"ResImg.L_TB_H_DICOMDIR_IMPORT");
		m_Buttons.add(button);

		// show image navigator
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onShowOverview(e);
			}
		};

		// Kept in a field so its state can be read or changed later; it starts selected and is
		// listed in both m_Buttons and m_ViewButtons.
		m_ButtonShowOverview = createButton(action,
				ResImg.loadIcon("icon_navigator.png"),
				ResImg.loadIcon("icon_navigator_s.png"),
				ResImg.loadIcon("icon_navigator_h.png"),
				ResImg.TIP_IMAGE_BROWSER, true, false, ResImg.L_TB_H_IMAGE_BROWSER,
				"ResImg.L_TB_H_IMAGE_BROWSER");
		m_ButtonShowOverview.setSelected(true);
		m_Buttons.add(m_ButtonShowOverview);
		m_ViewButtons.add(m_ButtonShowOverview);

		if (m_App.isFeatureLicensed(20)) {
			// create new study
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onNewStudy(null);
				}
			};

			button = createButton(action,
					ResImg.loadIcon("icon_new_study.png"),
					ResImg.loadIcon("icon_new_study_s.png"),
					ResImg.loadIcon("icon_new_study_h.png"),
					ResImg.TIP_NEW_STUDY, false, true, ResImg.L_TB_H_NEW_STUDY,
					"ResImg.L_TB_H_NEW_STUDY");
			m_Buttons.add(button);
			m_ViewButtons.add(button);
		}

		// Checked again with the same feature number, so the new study and partition buttons
		// always appear or vanish together.
		if (m_App.isFeatureLicensed(20)) {
			// launch partition image
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onPartitionImage();
				}
			};

			// The third icon argument is null here, as it is for the layout and both print editor
			// buttons.
			button = createButton(action,
					ResImg.loadIcon("icon_new_study_partition.png"),
					ResImg.loadIcon("icon_new_study_partition_s.png"),
					null,
					ResImg.TIP_PARTITION_IMAGE, false, true, ResImg.L_PARTITION_IMAGE,
					"ResImg.L_PARTITION_IMAGE");
			m_Buttons.add(button);
			m_ViewButtons.add(button);
		}

		// View layout
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSelectLayout();
			}
		};

		button = createButton(action,
				ResImg.loadIcon("i_page_layout.png"),
				ResImg.loadIcon("i_page_layout_s.png"),
				null,
				ResImg.TIP_SET_LAYOUT, false, false, ResImg.L_TB_H_SET_LAYOUT,
				"ResImg.L_TB_H_SET_LAYOUT");
		m_Buttons.add(button);
		m_ViewButtons.add(button);

		// close all subwindows
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCloseAll();
			}
		};

		button = createButton(action,
				ResImg.loadIcon("icon_close_all.png"),
				ResImg.loadIcon("icon_close_all_s.png"),
				ResImg.loadIcon("icon_close_all_h.png"),
				ResImg.TIP_CLOSE_ALL, false, false, ResImg.L_TB_H_CLOSE_ALL,
				"ResImg.L_TB_H_CLOSE_ALL");
		m_Buttons.add(button);
		m_ViewButtons.add(button);

		// launch Image Export
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportImage();
			}
		};

		// The general image export button is stored in m_ButtonExport and m_ExportButtons. The
		// field is assigned again for the DICOM export button below, so afterwards it refers to
		// that button, and this one remains reachable only through m_Buttons and m_ExportButtons.
		m_ButtonExport = createButton(action,
				ResImg.loadIcon("i_export_32.png"),
				ResImg.loadIcon("i_export_32_s.png"),
				ResImg.loadIcon("icon_export_h.png"),
				ResImg.TIP_EXPORT, false, true, ResImg.L_TB_H_EXPORT_IMAGE,
				"ResImg.L_TB_H_EXPORT_IMAGE");
		m_Buttons.add(m_ButtonExport);
		m_ExportButtons.add(m_ButtonExport);

		// DICOMDIR export
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportDicomDir();
			}
		};

		// DICOMDIR export goes only into m_Buttons, not into the export or output list.
		button = createButton(action,
				ResImg.loadIcon("icon_export_dicomdir.png"),
				ResImg.loadIcon("icon_export_dicomdir_s.png"),
				ResImg.loadIcon("icon_export_dicomdir_h.png"),
				ResImg.TIP_EXPORT_DICOMDIR, false, false, ResImg.L_TB_H_DICOMDIR_EXPORT,
				"ResImg.L_TB_H_DICOMDIR_EXPORT");
		m_Buttons.add(button);

		// launch Print Editor
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onPrintEditor(false);
			}
		};

		m_ButtonPrintEditor = createButton(action,
				ResImg.loadIcon("icon_print.png"),
				ResImg.loadIcon("icon_print_s.png"),
				null,
				ResImg.TIP_PRINT_EDITOR, false, false, ResImg.L_TB_H_PRINT_EDITOR,
				"ResImg.L_TB_H_PRINT_EDITOR");
		m_Buttons.add(m_ButtonPrintEditor);
		m_OutputButtons.add(m_ButtonPrintEditor);

		// launch DICOM Print Editor
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onPrintEditor(true);
			}
		};

		// The DICOM print editor button is always created and held in its field, but it is listed
		// only when feature 107 or 108 is licensed; with neither, the field holds a button that no
		// list contains.
		m_ButtonDicomPrintEditor = createButton(action,
				ResImg.loadIcon("icon_dicom_print.png"),
				ResImg.loadIcon("icon_dicom_print_s.png"),
				null,
				ResImg.TIP_DICOM_PRINT_EDITOR, false, false, ResImg.L_TB_H_DICOM_PRINT,
				"ResImg.L_TB_H_DICOM_PRINT");
		boolean dicomprintEnabled = m_App.isFeatureLicensed(107);
		boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
		if (dicomprintEnabled || dicomfullEnabled) {
			m_Buttons.add(m_ButtonDicomPrintEditor);
			m_OutputButtons.add(m_ButtonDicomPrintEditor);
		}

		// launch DICOM Storage
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onDicomStorage();
			}
		};

		m_ButtonDicomStorage = createButton(action,
				ResImg.loadIcon("icon_dicom_storage.png"),
				ResImg.loadIcon("icon_dicom_storage_s.png"),
				ResImg.loadIcon("icon_dicom_storage_h.png"),
				ResImg.TIP_DICOM_STORAGE, false, false, ResImg.L_TB_H_DICOM_STORAGE,
				"ResImg.L_TB_H_DICOM_STORAGE");
		// Storage needs feature 108 alone, so a licence for 107 without 108 gives the DICOM print
		// button but no storage button.
		if (dicomfullEnabled) {
			m_Buttons.add(m_ButtonDicomStorage);
			m_OutputButtons.add(m_ButtonDicomStorage);
		}

		// launch Image Export to DICOM
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportDicomImage();
			}
		};

		// Overwrites m_ButtonExport; this DICOM export button is filed under the output buttons
		// rather than the export buttons.
		m_ButtonExport = createButton(action,
				ResImg.loadIcon("icon_export_dicom.png"),
				ResImg.loadIcon("icon_export_dicom_s.png"),
				ResImg.loadIcon("icon_export_dicom_h.png"),
				ResImg.TIP_EXPORT_DICOM, false, true, ResImg.L_TB_H_DICOM_EXPORT,
				"ResImg.L_TB_H_DICOM_EXPORT");
		m_Buttons.add(m_ButtonExport);
		m_OutputButtons.add(m_ButtonExport);

		if (m_App.isFeatureLicensed(129)) {
			// launch Ceph Module
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onLaunchCephModule();
				}
			};
			button = createButton(action,
					ResImg.loadIcon("i_ceph_module.png"),
					ResImg.loadIcon("i_ceph_module_s.png"),
					ResImg.loadIcon("i_ceph_module_h.png"),
					ResImg.TIP_CEPH_MODULE, false, false, ResImg.L_CEPH_MODULE,
					"ResImg.L_CEPH_MODULE");
			m_Buttons.add(button);
			m_OutputButtons.add(button);
		}

		// Local setting values, not licences, gate this button and the DDX, Pearl and cloud
		// buttons below; each check compares to 1 except the Pearl check.
		if (CLocalSettings.getIntVal(430) == 1) {
			// launch Cephx Module
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onAutoTraceDialogLaunched();
				}
			};
			button = createButton(action,
					ResImg.loadIcon("i_autocephx_32.png"),
					ResImg.loadIcon("i_autocephx_32_s.png"),
					ResImg.loadIcon("i_autocephx_32_h.png"),
					ResImg.TIP_CEPHX_MODULE, false, false, ResImg.L_CEPHX_MODULE,
					"ResImg.L_CEPHX_MODULE");
			m_Buttons.add(button);
			m_OutputButtons.add(button);
		}

		// launch Application
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onLaunchApp(null, false);
			}
		};

		m_ButtonLaunchApp = createButton(action,
				ResImg.loadIcon("icon_launch_app.png"),
				ResImg.loadIcon("icon_launch_app_s.png"),
				ResImg.loadIcon("icon_launch_app_h.png"),
				ResImg.TIP_LAUNCH_APP, false, false, ResImg.L_TB_H_LAUNCH,
				"ResImg.L_TB_H_LAUNCH");
		// The tooltip starts as TIP_LAUNCH_APP and is replaced by the default launch target's name
		// when a target with a non-null name is found. For example, a target named X gives the
		// tooltip X, while a null target or a null name keeps the generic tip.
		String launchToolTip = ResImg.TIP_LAUNCH_APP;
		// The lookup goes through m_BaseProxy every time the buttons are built, so the tooltip
		// reflects the target at that moment and is not refreshed afterwards by this method.
		LaunchTarget target = DbTools.getDefaultLaunchTarget(this.m_BaseProxy, 4, null, 33);
		if (target != null && target.getName() != null) {
			launchToolTip = target.getName();
		}
		m_ButtonLaunchApp.setToolTipText(launchToolTip);
		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);
		// Portal launches pass the chosen target with true, whereas the plain launch button passes
		// null and false.
		Consumer<LaunchTarget> buttonAction = t -> onLaunchApp(t, true);

		// The portal button is built before the local setting is checked, so
		// buildGenericPortalButton runs even when setting 7002 is not 1. The button is listed only
		// when it is non-null and the setting equals 1.
		AbstractButton genericPortalLaunchButton = GenericPortalExportTools.buildGenericPortalButton(buttonAction, m_BaseProxy, m_App);
		if (genericPortalLaunchButton != null && CLocalSettings.getIntVal(7002) == 1) {
			m_Buttons.add(genericPortalLaunchButton);
			m_OutputButtons.add(genericPortalLaunchButton);
		}

		// DDX export
		if (CLocalSettings.getIntVal(406) == 1) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onDDXExport();
				}
			};

			button = createButton(action,
					ResImg.loadIcon("i_ddx_export.png"),
					ResImg.loadIcon("i_ddx_export_s.png"),
					ResImg.loadIcon("i_ddx_export_h.png"),
					ResImg.TIP_EXPORT_DDX, false, false, ResImg.L_TB_H_DDX_EXPORT,
					"ResImg.L_TB_H_DDX_EXPORT");
			m_Buttons.add(button);
			m_OutputButtons.add(button);
		}

		// Pearl Launch button
		if (CLocalSettings.getIntVal(431) > 0) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onPearlSecondOpinion();
				}
			};

			button = createButton(action,
					ResImg.loadIcon("i_pearl_launch.png"),
					ResImg.loadIcon("i_pearl_launch_S.png"),
					ResImg.loadIcon("i_pearl_launch_OnDark.png"),
					ResImg.TIP_PEARL_LAUNCH, false, false, ResImg.L_TB_H_PEARL_LAUNCH,
					"ResImg.L_TB_H_PEARL_LAUNCH");
			m_Buttons.add(button);
			m_OutputButtons.add(button);
		}

		// Cloud export
		if (CLocalSettings.getIntVal(407, 1, true) == 1) {
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onCloudExport();
				}
			};

			button = createButton(action,
					ResImg.loadIcon("i_cloud_export.png"),
					ResImg.loadIcon("i_cloud_export_s.png"),
					ResImg.loadIcon("i_cloud_export_h.png"),
					ResImg.TIP_EXPORT_CLOUD, false, false, ResImg.L_TB_H_CLOUD_EXPORT,
					"ResImg.L_TB_H_CLOUD_EXPORT");
			m_Buttons.add(button);
			m_OutputButtons.add(button);
		}
	}


}
