/*
 * Builds the JavaFX toolbar for a patient's files view and decides which loaded images a set of
 * category toggles shows or hides. The static builders turn licence, permission, local-setting and
 * server-setting checks into ordered lists of ButtonIngredients. createFxToolBar turns those lists
 * into Buttons grouped as import, 2D, 3D, CADCAM and export, and wraps the toolbar in a shadow
 * card. isImageFiltered reads the selection state of the toggle buttons and bumps per-category
 * counters as each image passes through. twoDeeAction opens the imaging module and forwards a
 * capture button name to it.
 */
package vallanix.patient;
import java.util.HashSet;
import java.util.LinkedList;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxCommandKey;
import belsatec.imodule.IRxModule;
import belsatec.imodule.RxCommandKey;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.ui.RomexisFxToolBar;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.UITools;
import vallanix.tools.ServerSettingConstants;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTypeUtil;
import sellemex.types.CDecodedImage;
import sellemex.types.CSurfaceOverlay;

import romexistwain.TwainSource;

/**
 * Its toggle fields must be created before isImageFiltered or disable3DFilters runs, since both
 * read them without null checks.
 */
public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener
{
	IRxApplication m_App;

	/**
	 * Top-level category toggles; when none is selected, isImageFiltered returns false for every
	 * image that reaches that check.
	 */
	ToggleButton toggle_2d;
	ToggleButton toggle_3d;
	ToggleButton toggle_cadcam;
	ToggleButton toggle_smiledesign;
	ToggleButton toggle_attachments;

	/**
	 * Sub-filters for the 2D category, read only when toggle_2d is selected and the image counts
	 * as 2D.
	 */
	ToggleButton tb_study;
	ToggleButton tb_pan;
	ToggleButton tb_cbct;
	ToggleButton tb_ceph;
	ToggleButton tb_photo;
	ToggleButton tb_intra;

	/**
	 * Sub-filters for the 3D category; disable3DFilters hides all three.
	 */
	ToggleButton tb_volume;
	ToggleButton tb_surface;
	ToggleButton tb_proface;

	/**
	 * Set by createFxToolBar and later cast to HBox, so createToolBarPanel must return an HBox.
	 */
	Node m_ToolBar;
	/**
	 * Buttons are appended in creation order, which is the order they get in their toolbar group.
	 */
	LinkedList<Button> m_FxImportButtons = new LinkedList<>();
	LinkedList<Button> m_Fx2DButtons = new LinkedList<>();
	LinkedList<Button> m_Fx3DButtons = new LinkedList<>();
	LinkedList<Button> m_FxCADCAMButtons = new LinkedList<>();
	LinkedList<Button> m_FxExportButtons = new LinkedList<>();

	// counters
	private int m_2DImageCount;
	/**
	 * These counters only grow in the shown code; images returned early by isImageFiltered are
	 * never counted.
	 */
	private int m_3DImageCount;
	private int m_CADCAMImageCount;
	private int m_SmileDesignImageCount;
	private int m_AttachmentsImageCount;

	/**
	 * Holds the data for one toolbar button, so the static builders can decide which buttons exist
	 * without creating any JavaFX nodes.
	 */
	public static class ButtonIngredients
	{
		private String iconStr;
		private String selectedIconStr;
		private String toolTip;
		private String textTitle;
		/**
		 * Holds the constant's name as a literal, such as "ResImg.L_TB_H_PAN_EXP", rather than its
		 * value; for TWAIN sources it is "ResImg." followed by the label text.
		 */
		private String textForTracking;
		/**
		 * Empty when no command keys are passed to the varargs constructor, as with every 2D and
		 * CADCAM button.
		 */
		private IRxCommandKey[] commands;

		public ButtonIngredients(String iconStr, String selectedIconStr, String toolTip, String textTitle,
			String textForTrackign, IRxCommandKey...commands)
		{
		this.iconStr = iconStr;
		this.selectedIconStr = selectedIconStr;
		this.toolTip = toolTip;
		this.textTitle = textTitle;
		this.textForTracking = textForTrackign;
		this.commands = commands;
		}

		public String getIconStr()
		{
			return iconStr;
		}

		public String getSelectedIconStr()
		{
			return selectedIconStr;
		}

		public String getToolTip()
		{
			return toolTip;
		}

		public String getTextTitle()
		{
			return textTitle;
		}

		public String getTextForTracking()
		{
			return textForTracking;
		}

		public IRxCommandKey[] getCommands()
		{
			// Returns the stored array itself, so a change by the caller is seen by every later
			// reader.
			return commands;
		}
	}
		
	/**
	 * Setting managed to false as well as hiding makes the layout leave no empty slots where the
	 * buttons were.
	 */
	private void disable3DFilters()
	{
	tb_volume.setVisible(false);
	tb_surface.setVisible(false);
	tb_proface.setVisible(false);

	tb_volume.setManaged(false);
	tb_surface.setManaged(false);
	tb_proface.setManaged(false);
	}
	
	// returns true when the image is filtered out of the view
	private boolean isImageFiltered(CDecodedImage cdi)
	{
	// These flags come from the type and subtype numbers alone and are not exclusive. For example,
	// type 5 with subtype 1 sets is3d, type 9 with subtype 130 sets isCADCAM, and type 9 with any
	// other subtype sets isAttachments.
	boolean is2d = ImageTypeUtil.is2DImage(cdi.getCImage());
	boolean is3d = (cdi.getImageType() == 5 &&
		cdi.getImageInfo().getImageSubType() == 1) ||
		cdi.getImageType() == 8;
	boolean isCADCAM = (cdi.getImageType() == 9 &&
		cdi.getImageInfo().getImageSubType() == 130) ||
		cdi.getImageType() == 12;
	boolean isSmileDesign = cdi.getCImage().isSmileDesignIntraPhotoImage() || cdi.getCImage().isSmileDesignSmilePhotoImage();
	boolean isAttachments = cdi.getImageType() == 9 &&
		cdi.getImageInfo().getImageSubType() != 130;

		// Images with subtype 140, 160, 180 or 181 return true here, before any counter is
		// touched.
		if (cdi.getImageInfo().getImageSubType() == 140)
			return true;

		if (cdi.getImageInfo().getImageSubType() == 180 ||
			cdi.getImageInfo().getImageSubType() == 181)
			return true;

		if (cdi.getImageInfo().getImageSubType() == 160)
			return true;

		// 2D count
		if (is2d)
			m_2DImageCount++;

		// 3D count
		if (is3d)
			m_3DImageCount++;

		// CADCAM count
		if (isCADCAM)
			m_CADCAMImageCount++;
		
		// Smile Design count
		if (isSmileDesign)
			m_SmileDesignImageCount++;
		
		// attachments count
		if (isAttachments)
			m_AttachmentsImageCount++;

		// With no category selected, every image that got this far returns false.
		if (!toggle_2d.isSelected() && !toggle_3d.isSelected() && !toggle_cadcam.isSelected() && !toggle_smiledesign.isSelected() && !toggle_attachments.isSelected())
		return false;

		// set default passed and set boolean to false if fail
		boolean result = true;

		// if 2D toggle is selected
		if (toggle_2d.isSelected() && is2d)
		{
		// A selected 2D toggle with no 2D sub-filter selected sets result to false for 2D images.
		if (!tb_study.isSelected() && !tb_pan.isSelected() &&
			!tb_cbct.isSelected() && !tb_ceph.isSelected() && !tb_intra.isSelected() && !tb_photo.isSelected())
		result = false;
		else
		{
		boolean result2 = true;

		// Trace: with tb_pan selected and an image of type 1, result2 becomes false, so the method
		// returns false unless a later section changes it.
		if (tb_study.isSelected() && cdi.getImageType() == 9999)
		result2 = false;

		if (tb_pan.isSelected() && cdi.getImageType() == 1)
		result2 = false;

		if (tb_cbct.isSelected() && cdi.getImageType() == 5 &&
			cdi.getImageInfo().getImageSubType() == 2)
		result2 = false;

		if (tb_ceph.isSelected() && cdi.getImageType() == 2)
		result2 = false;

		if (tb_intra.isSelected() && cdi.getImageType() == 3)
		result2 = false;

		if (tb_photo.isSelected() && cdi.getImageType() == 4)
		result2 = false;

		// Overwrites rather than combines with any earlier value of result.
		result = result2;
		}
		}

		// if 3D toggle is selected
		if (toggle_3d.isSelected() && is3d)
		{
		if (!tb_volume.isSelected() && !tb_surface.isSelected() && !tb_proface.isSelected())
		result = false;
		else
		{
		boolean result2 = true;

		boolean isproface = false;
		// Only the first surface overlay is checked; an image whose first overlay has type 8 is
		// flagged as proface whatever its image type.
		if (!cdi.getCImage().getCSurfaceOverlays().isEmpty())
		{
		if (((CSurfaceOverlay) cdi.getCImage().getCSurfaceOverlays().getFirst()).getType() == 8)
		isproface = true;
		}

		if (tb_volume.isSelected() && cdi.getImageType() == 5 &&
			cdi.getImageInfo().getImageSubType() == 1)
		result2 = false;

		// Surface and proface are kept apart by the proface flag, so a type 8 image with a type 8
		// first overlay is matched only by tb_proface.
		if (tb_surface.isSelected() && cdi.getImageType() == 8 && !isproface)
		result2 = false;

		if (tb_proface.isSelected() && isproface)
		result2 = false;

		result = result2;
		}
		}

		// if CadCam toggle is selected
		if (toggle_cadcam.isSelected() && isCADCAM)
		result = false;

		// if SmileDesign toggle is selected
		if (toggle_smiledesign.isSelected() && isSmileDesign)
		result = false;
		
		// if Attachments toggle is selected
		if (toggle_attachments.isSelected() && isAttachments)
		result = false;
		
		return result;
	}
	

	
	//
	// 2D capture buttons for the toolbar
	//
	public static LinkedList<ButtonIngredients> getTwoDeeCaptureButtons(IRxApplication app)
	{
		LinkedList<FilesPanelFx.ButtonIngredients> buttons = new LinkedList<FilesPanelFx.ButtonIngredients>();
		// Each early exit returns the empty list, so no 2D group buttons are built for that user
		// or install.
		if (app.isFeatureLicensed(50))
		return buttons;

		if (app.getCurrentUser().hasPermission(164, true))
		return buttons;

		if (app.isFeatureLicensed(153))
		return buttons;

		IBaseProxy baseProxy = app.getBaseProxy();

		// Capture also needs the imaging service to report DIDAPI as available, and the call
		// assumes that service exists.
		boolean captureEnabled = (CLocalSettings.getIntVal(34) == 1);

		IImagingServices twodee = (IImagingServices) app.getServiceProvider(IImagingServices.class);
		captureEnabled = captureEnabled && twodee.isDidapiAvailable();
		// pan and ceph buttons are also shown if B_VISO_CAPTURE is set
		if (captureEnabled || RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE))
		{
			// List order is toolbar order: pan and ceph first, then the intraoral buttons, then
			// camera, then the optional scanner, server-setting and TWAIN buttons.
			buttons.add(new ButtonIngredients("icon_xpan.png", "icon_xpan_s.png", ResImg.L_PANORAMIC_EXP,
				ResImg.L_TB_H_PAN_EXP, "ResImg.L_TB_H_PAN_EXP"));
			buttons.add(new ButtonIngredients("icon_xceph.png", "icon_xceph_s.png", ResImg.L_CEPHALOMETRIC_EXP,
				ResImg.L_TB_H_CEPH_EXP, "ResImg.L_TB_H_CEPH_EXP"));
		}
		if (captureEnabled)
		{
			buttons.add(new ButtonIngredients("icon_xintra_study.png", "icon_xintra_study_s.png",
				ResImg.L_INTRA_STUDY_EXP, ResImg.L_TB_H_INTRA_STUDY, "ResImg.L_TB_H_INTRA_STUDY"));
			buttons.add(new ButtonIngredients("icon_xintra.png", "icon_xintra_s.png", ResImg.L_INTRA_EXP,
				ResImg.L_TB_H_INTRA_EXP, "ResImg.L_TB_H_INTRA_EXP"));
		}

		// Added whenever none of the early exits was taken, whatever the capture settings.
		buttons.add(new ButtonIngredients("icon_cam.png", "icon_cam_s.png",
			ResImg.L_CAPTURE_CAM, ResImg.L_TB_H_INTRA_CAM, "ResImg.L_TB_H_INTRA_CAM"));

		if (ServerSettingConstants.isServerSettingEnabled(baseProxy, "SOLANNA_CONTROLSERVER_ENABLED"))
		{			
			buttons.add(new ButtonIngredients("i_solanna.png", "i_solanna_s.png",
				ResImg.L_CAPTURE_SOLANNA, ResImg.L_TB_H_SOLANNA_VISION, "ResImg.L_TB_H_SOLANNA_VISION"));
		}			
		
		
		// A local value of 1 adds two buttons, study first; the 3108 branch below adds a study
		// button only when 3115 is also 1.
		if (CLocalSettings.getIntVal(308) == 1)
		{
			buttons.add(new ButtonIngredients("icon_twain_psp_scanner_study.png", "icon_twain_psp_scanner_study_s.png",
				ResImg.L_INTRA_PSP_EXP_STUDY, ResImg.L_TB_H_PROSCANNER_STUDY, "ResImg.L_TB_H_PROSCANNER_STUDY"));

			buttons.add(new ButtonIngredients("icon_twain_psp_scanner.png", "icon_twain_psp_scanner_s.png",
				ResImg.L_INTRA_PSP_EXP, ResImg.L_TB_H_PROSCANNER, "ResImg.L_TB_H_PROSCANNER"));
		}

		if (CLocalSettings.getIntVal(3108) == 1)
		{
			if (CLocalSettings.getIntVal(3115) == 1)
				buttons.add(new ButtonIngredients("icon_proscanner_2_study.png", "icon_proscanner_2_s.png",
					ResImg.L_INTRA_PSP_EXP_STUDY, ResImg.L_TB_H_PROSCANNER_2_STUDY, "ResImg.L_TB_H_PROSCANNER_2_STUDY"));

			buttons.add(new ButtonIngredients("icon_proscanner_2.png", "icon_proscanner_2_s.png",
				ResImg.L_INTRA_PSP_EXP, ResImg.L_TB_H_PROSCANNER_2, "ResImg.L_TB_H_PROSCANNER_2"));
		}

		// The generic TWAIN button always comes before the per-source buttons.
		buttons.add(new ButtonIngredients("icon_twain.png", "icon_twain_s.png",
			ResImg.TIP_TWAIN, ResImg.L_TB_H_TWAIN_CAPTURE, "ResImg.L_TB_H_TWAIN_CAPTURE"));
		
		// HashSet iteration order is unspecified, so the order of the per-source buttons may
		// differ from run to run.
		HashSet<TwainSource> sources = TwainSource.getTwainSourcesFromDb();
		for (TwainSource ts : sources)
		{
			// A missing setting 13 defaults to 0, so a source counts as enabled only when the
			// value is non-zero.
			if (ts.getIntSetting(13, 0).intValue() == 0)
				continue; // we show only enabled sources

			// Icons fall back to the generic TWAIN images, while tooltip and label fall back to
			// empty strings.
			String toolbarIcon = ts.getStringSetting(16, "icon_twain.png");
			String selectedIcon =
				ts.getStringSetting(17, "icon_twain_s.png");
			String tt = ts.getStringSetting(15, "");
			String lt = ts.getStringSetting(14, "");
			buttons.add(new ButtonIngredients(toolbarIcon, selectedIcon, tt, lt, "ResImg." + lt));
		}
		return buttons;
	}

	public static LinkedList<ButtonIngredients> getThreeDeeCaptureButtons(IRxApplication app)
	{
		// All three checks must pass: local setting 12 equal to 1, hasPermission(165, true) false,
		// and feature 101 licensed; otherwise an empty list is returned.
		boolean m_3DModuleEnabled = CLocalSettings.getIntVal(12) == 1;

		if (app.getCurrentUser().hasPermission(165, true))
		{
			m_3DModuleEnabled = false;
		}

		if (!app.isFeatureLicensed(101))
		{
			m_3DModuleEnabled = false;
		}

		LinkedList<ButtonIngredients> buttons = new LinkedList<ButtonIngredients>();
		if (!m_3DModuleEnabled)
		{
			return buttons;
		}

		// Each 3D button carries two command keys, first the module to open and then the action to
		// run in it.
		buttons.add(new ButtonIngredients("i_xpan.png", "i_xpan_s.png",
			ResImg.TIP_CAPTURE, ResImg.L_TB_3DH_CAPTURE,  "ResImg.L_TB_3DH_CAPTURE",
			RxCommandKey.OPEN_3D_MODULE, RxCommandKey.Module3D.CAPTURE_3D));

		buttons.add(new ButtonIngredients("i_ximpression.png", "i_ximpression_s.png",
			ResImg.TIP_IMPRESSION_CAPTURE, ResImg.L_IMPRESSION_CAPTURE, "ResImg.L_IMPRESSION_CAPTURE",
			RxCommandKey.OPEN_3D_MODULE, RxCommandKey.Module3D.CAPTURE_IMPRESSION));

		buttons.add(new ButtonIngredients("icon_xartefact.png", "icon_xartefact_s.png",
			ResImg.TIP_ARTEFACT_REMOVAL, ResImg.L_TB_3DH_ARTEFACT_REMOVAL,  "ResImg.L_TB_3DH_ARTEFACT_REMOVAL",
			RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.Module3D.ARTEFACT_REMOVAL));

		// Only the icon differs between the two branches; tooltip, label and commands are the
		// same.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL))
		{
			buttons.add(new ButtonIngredients("i_stitch2.png", "i_stitch2_s.png",
				ResImg.TIP_STITCHING, ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING",
				RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.Module3D.STICH_3D));
		}
		else
		{
			buttons.add(new ButtonIngredients("i_stitch.png", "i_stitch_s.png",
				ResImg.TIP_STITCHING, ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING", 
				RxCommandKey.Module3D.OPEN_EXPLORER_MODULE, RxCommandKey.Module3D.STICH_3D));
		}

		return buttons;
	}

	public static LinkedList<ButtonIngredients> getCadCamCaptureButtons(IRxApplication app)
	{
		LinkedList<FilesPanelFx.ButtonIngredients> buttons = new LinkedList<FilesPanelFx.ButtonIngredients>();
		// Returns an empty list on Mac, for users for whom hasPermission(169, true) is true, or
		// when feature 31 is unlicensed; otherwise returns the single scan button.
		if (UITools.isMac())
			return buttons;

		if (app.getCurrentUser().hasPermission(169, true))
			return buttons;

		if (!app.isFeatureLicensed(31))
			return buttons;
		
		buttons.add(new ButtonIngredients("i_plancad_newscan_only.png", "i_plancad_newscan_only_s.png",
			ResImg.TIP_SCAN_ONLY, ResImg.L_SCAN_ONLY, "ResImg.L_SCAN_ONLY"));
		
		return buttons;
	}

	private Node createFxToolBar()
	{
		// import buttons
		Button import_button = FxTools.createImageButton("icon_import.png", "icon_import_s.png", false);
		// Click handling goes to separate handler methods. The 2D handler receives the Button
		// itself, while the 3D and CADCAM handlers receive the ButtonIngredients, and so its
		// command keys.
		import_button.setOnMouseClicked((e) -> _lambda$createFxToolBar$51(e));
		import_button.setTooltip(new Tooltip(ResImg.TIP_IMPORT));
		import_button.setUserData(ResImg.L_IMPORT);
		m_FxImportButtons.add(import_button);

		// export buttons
		Button export_button = FxTools.createImageButton("i_export_32.png", "i_export_32_s.png", false);
		export_button.setOnMouseClicked((e) -> _lambda$createFxToolBar$52(e));
		export_button.setTooltip(new Tooltip(ResImg.TIP_EXPORT));
		export_button.setUserData(ResImg.L_EXPORT);
		m_FxExportButtons.add(export_button);

		// 2D buttons
		for (ButtonIngredients bi : getTwoDeeCaptureButtons(m_App))
		{
			Button button = FxTools.createImageButton(bi.getIconStr(), bi.getSelectedIconStr(), false);
			button.setTooltip(new Tooltip(bi.getToolTip()));
			button.setUserData(bi.getTextTitle());
			button.setOnMouseClicked((e) -> _lambda$createFxToolBar$53(button, e));
			m_Fx2DButtons.add(button);
		}

		// 3D buttons
		for (ButtonIngredients bi : getThreeDeeCaptureButtons(m_App))
		{
			Button button = FxTools.createImageButton(bi.getIconStr(), bi.getSelectedIconStr(), false);

			button.setTooltip(new Tooltip(bi.getToolTip()));
			button.setUserData(bi.getTextTitle());
			button.setOnMouseClicked((e) -> _lambda$createFxToolBar$54(bi, e));
			m_Fx3DButtons.add(button);
		}
		
		// cadcam buttons
		for (ButtonIngredients bi : getCadCamCaptureButtons(m_App))
		{
			Button button = FxTools.createImageButton(bi.getIconStr(), bi.getSelectedIconStr(), false);

			button.setTooltip(new Tooltip(bi.getToolTip()));
			button.setUserData(bi.getTextTitle());
			button.setOnMouseClicked((e) -> _lambda$createFxToolBar$55(bi, e));
			m_FxCADCAMButtons.add(button);
		}

		// create toolbar
		@SuppressWarnings("unchecked")
		LinkedList<Button>[] groups = new LinkedList[]
		{ m_FxImportButtons, m_Fx2DButtons, m_Fx3DButtons, m_FxCADCAMButtons, m_FxExportButtons };
		String[] labels =
		{ ResImg.L_IMPORT, "2D", "3D", ResApp.T_CADCAM, ResImg.L_EXPORT };
		int[] toolbar_ids =
		{ RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S1, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S2, 
			RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S3, RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S4, 
			RomexisToolBar.TOOLBAR_SUB_FILES_HORIZONTAL_S6 };
		m_ToolBar = RomexisFxToolBar.createToolBarPanel(groups, labels, toolbar_ids,
			RomexisToolBar.TOOLBAR_MAIN_FILES_HORIZONTAL, ResApp.T_FILES);

		// add shadow
		FxTools.ShadowCard card4 = FxTools.createShadowCard(0, m_ToolBar);
		// CSS padding order is top, right, bottom, left: 4 above, 2 below and 16 on each side.
		card4.m_Card.setStyle("-fx-padding:4 16 2 16;");

		// listen to height changes of the toolbar
		ChangeListener<Number> sizeListener = (observable, oldValue, newValue) ->
			_lambda$createFxToolBar$57(card4, observable, oldValue, newValue);
		// Adding the height listener is deferred with Platform.runLater to a later pass of the
		// JavaFX application thread, after this method has returned the card.
		Platform.runLater(() -> ((HBox) m_ToolBar).heightProperty().addListener(sizeListener));

		// return shadow card
		return card4.m_ShadowGroup;
	}
	
		
	//
	// two deee action from toolbar
	// imported button: JLabel
	// shotcut toolbar: String
	//
	public static void twoDeeAction(IRxApplication app, Object source, boolean gototwoodee)
	{
		// Does nothing when the imaging service is missing. The service object is also cast to
		// IRxModule, so it must be both.
		IImagingServices twodee = (IImagingServices) app.getServiceProvider(IImagingServices.class);
		if (twodee != null)
		{
			// open module
			if (gototwoodee)
			SwingUtilities.invokeLater(() -> app.selectModule((IRxModule) twodee, true));

			// A JLabel source supplies the button name through getName; a JLabel without a name is
			// only logged at debug level.
			if (source instanceof JLabel)
			{
				// run command if module button is found
				JLabel sb = (JLabel) source;
				if (sb.getName() != null)
					runModuleButtonPressDelayed((IRxModule) twodee, sb.getName(), 1000);
				else
					RxLogWriter.LOG
							.debug("FilesPanelFx:twoDeeCapture:no name:" + source.getClass().getName());
			}
			else if (source instanceof String) // shortcut toolbar passing button
																					// name as string
			{
				// A String source is used directly as the module button name, with the same 1000
				// delay argument as the JLabel path.
				runModuleButtonPressDelayed((IRxModule) twodee, (String) source, 1000);
			}
			else
				RxLogWriter.LOG.debug("FilesPanelFx:twoDeeCapture:unknown:" + source.getClass().getName());
		}
	}
}
