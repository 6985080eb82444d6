/*
 * A JavaFX patient panel that shows the selected patient's details, image list and per-user view
 * settings, and offers import and quick-export actions. setPatient stores the patient and then, on
 * the FX thread, enables the toolbar buttons, fills the detail fields and calls setUser. setUser
 * works out whether editing is allowed and reloads the user's view preferences through
 * refreshUserPreferences. onExport sorts the selected image by type and subtype, asks for a target
 * file, remembers the folder and passes the work to ExportTools. Hand-offs to other modules sleep
 * on a background thread and then finish on the Swing thread.
 */
package vallanix.patient;
import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxCommandKey;
import belsatec.imodule.IRxModule;
import belsatec.imodule.RxCommandExecutor;
import belsatec.imodule.RxCommandKey;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.ExportTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.FxProgressMonitorLong;
import belsatec.ui.IIntraNavigatorListener;

import ralradex.interfaces.IProgressMonitor;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.melmetra.LocalSetting;

import valroro.service.DcmImage;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.ISmileDesignServices;
import sellemex.tools.ExportCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener {

	/**
	 * Needed for licensing, permission, settings and window lookups; onExport and onImport use it
	 * without a null check.
	 */
	IRxApplication m_App;

	TreeTableView<IImage> table;
	/**
	 * Its sort type comes from preference index 5: 0 gives descending, anything else ascending.
	 */
	TreeTableColumn<IImage, LocalDateTime> expDateCol;

	Label firstr;
	Label lastr;
	Label idr;
	Label dobr;
	Label genderr;

	Canvas image;
	TextArea comments;
	CheckBox freeAccess;

	Button edit;
	Button save;

	HBox carousel_date_hbox;

	ToggleButton date_filter;
	ToggleButton tooth_filter;
	ToggleButton sort_carousel;
	ToggleButton sort_category;
	ToggleButton sort_tiles;

	boolean sort_ascending = false;
	boolean sort_unjustified = true;

	/**
	 * Static, so it is shared by every instance; refreshUserPreferences overwrites it from
	 * preference index 0.
	 */
	public static int m_ThumbnailSize = 150;

	int personId = 0;
	int m_ThumbnailGrouping = 0;
	/**
	 * Parallel to m_UserPreferenceSettingKeys: entry i holds the value for key i. The current
	 * array is passed to the settings lookup, and the returned array replaces it.
	 */
	int [] userPreferenceSettings = { 150, 0, 0, 0, 0, 0 };
	int [] m_UserPreferenceSettingKeys = { 2800, 2801, 2802, 2803, 2804, 2805 }; // Thumb_Size, View Mode Setting, Placeholder Tiles Visiblity, Tooth Filter, Date Filter, date_sort_ascending

    boolean smileEnabled;
	/**
	 * A single worker runs 2D exports one at a time, in the order they were submitted, off the FX
	 * thread.
	 */
	protected final ExecutorService m_executorService = Executors.newSingleThreadExecutor();

	Node m_ToolBar;

	/**
	 * setPatient enables or disables these five button lists together, depending on whether a
	 * patient is set.
	 */
	LinkedList<Button> m_FxImportButtons = new LinkedList<>();
	LinkedList<Button> m_Fx2DButtons = new LinkedList<>();
	LinkedList<Button> m_Fx3DButtons = new LinkedList<>();
	LinkedList<Button> m_FxCADCAMButtons = new LinkedList<>();
	LinkedList<Button> m_FxExportButtons = new LinkedList<>();


	/**
	 * Kept between presses so that a second press while the menu is showing hides it instead of
	 * opening another.
	 */
	ContextMenu importMenu;

	private CUser m_CUser;

	CPatient m_CPatient;

	/**
	 * Only the L_CAD_CAM_IMPORT source runs a command; a null source is ignored without logging,
	 * and any other source is logged as a warning.
	 */
	public void cadCamImportAction(IRxApplication app, String source) {
		
		if (source != null) {
			if (source.equals(ResBase.L_CAD_CAM_IMPORT)) {
				RxCommandExecutor.execute(RxCommandKey.CadCamUI.OPEN_SEND_MODULE, RxCommandKey.CadCamUI.IMPORT);
			} else {
				RxLogWriter.LOG.warn("No command found: " + source);
			}
		}

	}

	/**
	 * The sleep runs on a new thread so the caller is not blocked. An interrupt only ends the wait
	 * early, and the button is still pressed on the Swing event thread.
	 */
	private static void runModuleButtonPressDelayed(IRxModule module, String buttonName, int delayInMillis) {

		new Thread(() -> {
			try {
				Thread.sleep(delayInMillis);
			} catch (InterruptedException e1) {

			}
			SwingUtilities.invokeLater(() -> {
				module.pressButton(buttonName);
			});
		}).start();

	}

	/**
	 * Selects the module first, then looks up the Smile Design service on the Swing thread about
	 * one second later. An interrupted sleep still goes ahead with the import.
	 */
	public static void smileDesignImport(IRxApplication app) {


		app.setSelectedModule("SmileDesign", true);


		// wait for the module switch before importing
		int delayInMillis = 1 * 1000;
		new Thread(() -> {
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e1) {

			}
			SwingUtilities.invokeLater(() -> {

				ISmileDesignServices modsmile = (ISmileDesignServices) app.getServiceProvider(ISmileDesignServices.class);
				modsmile.importCaseFile();
			});
		}).start();
	}

	public void executeRxCommands(IRxCommandKey... actions) {
		RxCommandExecutor.execute(actions);
	}

	/**
	 * Same dispatch pattern as cadCamImportAction: only L_SCAN_ONLY starts scanning, a null source
	 * does nothing, and anything else is logged.
	 */
	public static void cadcamCapture(IRxApplication app, String source) {
		if (source != null) {
			if (source.equals(ResImg.L_SCAN_ONLY)) {
				RxCommandExecutor.execute(RxCommandKey.CadCamUI.START_SCANNING);
			} else {
				RxLogWriter.LOG.warn("No command found: " + source);
			}
		}
	}

	/**
	 * Builds the menu on the FX thread. When feature 153 is licensed, no menu is shown and the
	 * Smile Design import starts at once.
	 */
	private void onImport() {
		Platform.runLater(() -> {	
			if (m_App.isFeatureLicensed(153)) {			
				smileDesignImport(m_App);
				return;
			}
			
			if ((importMenu != null) && importMenu.isShowing()) {
				importMenu.hide();
				return;
			}

			importMenu = new ContextMenu();

			MenuItem import2DItem = new MenuItem(ResBase.L_2D_IMPORT);
			UsageTrackingTools.register(import2DItem, "2D Import");
			import2DItem.setOnAction((event) -> {
				_lambda$onImport$64(event);
			});

			MenuItem importSDItem = new MenuItem(ResBase.L_SMILE_DESIGN_IMPORT);
			UsageTrackingTools.register(importSDItem, "Smile Design Import");
			importSDItem.setOnAction((event) -> {
				_lambda$onImport$65(event);
			});

			MenuItem import3DItem = new MenuItem(ResBase.L_3D_IMPORT);
			UsageTrackingTools.register(import3DItem, "3D Import");
			import3DItem.setOnAction((event) -> {
				_lambda$onImport$66(event);
			});

			MenuItem importModelsItem = null;
			// The models import entry exists only when feature 31 is licensed.
			boolean scanLicensed = m_App.isFeatureLicensed(31);
			if (scanLicensed) {
				importModelsItem = new MenuItem(ResBase.L_CAD_CAM_IMPORT);
				UsageTrackingTools.register(importModelsItem, "Models Import");
				importModelsItem.setOnAction((event) -> {
					_lambda$onImport$67(event);
				});
			}

			MenuItem importDICOMDIRItem = new MenuItem("DICOMDIR");
			UsageTrackingTools.register(importDICOMDIRItem, "DICOMDIR");
			importDICOMDIRItem.setOnAction((event) -> {
				_lambda$onImport$68(event);
			});


			// Base order: 2D, 3D, separator, DICOMDIR, separator, then the optional models entry
			// with its separator, and finally attachments.
			ArrayList<MenuItem> menuItems = new ArrayList<>(Arrays.asList(new MenuItem[]{import2DItem, import3DItem, new SeparatorMenuItem(), importDICOMDIRItem, new SeparatorMenuItem()}));
			if (importModelsItem != null) {
				menuItems.add(importModelsItem);
				menuItems.add(new SeparatorMenuItem());
			}
			MenuItem importAttachment = new MenuItem(ResBase.L_ATTACHMENTS);
			UsageTrackingTools.register(importAttachment, "ResBase.L_ATTACHMENTS");
			importAttachment.setOnAction((event) -> {
				_lambda$onImport$69(event);
			});
			menuItems.add(importAttachment);

			// Because feature 153 has already returned above, this branch is in practice reached
			// only through feature 152.
			boolean smileEnabled = m_App.isFeatureLicensed(152) || m_App.isFeatureLicensed(153);
			if (smileEnabled) {
				// The two inserts put the new item just after 3D. [2D, 3D, sep, DICOMDIR…] becomes
				// [2D, 3D, sep, SD, sep, DICOMDIR…].
				menuItems.add(2, new SeparatorMenuItem());
				menuItems.add(3, importSDItem);
			}
			importMenu.getItems().addAll(menuItems);
			// The menu is anchored to the left side of the toolbar, offset 180 by 80.
			importMenu.show(m_ToolBar, Side.LEFT, 180, 80);
		});
	}

	/**
	 * Permission is checked on the calling thread before anything is scheduled; a null result from
	 * authorizedForExport aborts without feedback.
	 */
	private void onExport() {

		// TODO : this is not handled visually. disable toolbar entries...
		if (m_App.getPermissionService().authorizedForExport() == null) {
			RxLogWriter.LOG.info("User has no permission to export images, aborting generic export...");
			return;
		}

		Platform.runLater(() -> {
			final int EXPORT_2D = 1;
			final int EXPORT_3D = 2;
			final int EXPORT_3D_MODEL = 3;
			final int EXPORT_CADCAM = 4;
			final int EXPORT_ORTHO = 5;

			int exportType = -1;

			TreeItem<IImage> item = table.getSelectionModel().getSelectedItem();

			if (item == null) {
				RxLogWriter.LOG.debug("Nothing selected to export...");
				return;
			}

			CDecodedImage cdiSelected = ((IImage) item.getValue()).getCDImage();
			CImage cimageSelected = cdiSelected.getCImage();


			// Type 9 goes to 2D unless its subtype is 130, which is CAD/CAM. Type 5 goes to 2D
			// only with subtype 2 and to 3D with subtype 1, so any other type 5 subtype lands in
			// the final else.
			if (
					(cimageSelected.getImageType() == 9 && cimageSelected.getImageSubType() != 130) ||
							cimageSelected.getImageType() == 2 ||
							cimageSelected.getImageType() == 3 ||
							cimageSelected.getImageType() == 1 ||
							cimageSelected.getImageType() == 4 ||
							(cimageSelected.getImageType() == 5 && cimageSelected.getImageSubType() == 2)
			) {
				exportType = EXPORT_2D;

			} else if (cimageSelected.getImageType() == 5 && cimageSelected.getImageSubType() == 1) {
				exportType = EXPORT_3D;

			} else if (cimageSelected.getImageType() == 8) {
				exportType = EXPORT_3D_MODEL;

			} else if (cimageSelected.getImageType() == 9 && cimageSelected.getImageSubType() == 130) {
				exportType = EXPORT_CADCAM; /// CADCAM EXPORT

			} else if (cimageSelected.getImageType() == 12) {
				exportType = EXPORT_ORTHO;
				// Type 12 and every unmatched type end here with an information dialog on the
				// Swing thread, before any file dialog opens.
				RxLogWriter.LOG.info("Quick export not implemented for image type: " + cimageSelected.getImageType() + "  : " + cimageSelected.getImageSubType());
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.MSG_MA_QUICK_EXPORT_NOT_SUPPORTED, ResBase.L_EXPORT, JOptionPane.INFORMATION_MESSAGE));
				return;
			} else {

				RxLogWriter.LOG.info("Quick export not implemented for image type: " + cimageSelected.getImageType() + "  : " + cimageSelected.getImageSubType());
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(), ResBase.MSG_QUICK_EXPORT_NOT_SUPPORTED, ResBase.L_EXPORT, JOptionPane.INFORMATION_MESSAGE));
				return;
			}

			// Setting 1410 holds the last export folder. It is used as the starting directory only
			// if it still exists as a directory.
			final String oldFolder = CLocalSettings.getStringVal(1410);
			FileChooser fileChooser = new FileChooser();
			if (oldFolder != null) {
				File oldDir = new File(oldFolder);
				if (oldDir.isDirectory()) {
					fileChooser.setInitialDirectory(oldDir);
				}
			}
			fileChooser.setTitle(ResBase.MSG_CHOOSE_TARGET_FOLDER_AND_FILE);
			if (cimageSelected != null) {
				// Attribute 623 is treated as a path, and only its last name part is offered as
				// the suggested file name.
				String origName = cimageSelected.getStringAttrib(623);
				if (origName != null && !origName.isEmpty()) {
					File f = new File(origName);
					fileChooser.setInitialFileName(f.getName());
				}
			}

			File file = fileChooser.showSaveDialog(null);  // TODO : Primary Stage ??

			if (file == null) {
				RxLogWriter.LOG.debug("File Export: no target file selected");
				return;
			}

			// save settings for future use
			String exportFolder = file.getParent();
			// The folder is stored per device only when it changed. Storage errors are logged and
			// do not stop the export.
			if (!exportFolder.equals(oldFolder)) {
				LocalSetting localSetting = new LocalSetting();
				localSetting.setStringValue(exportFolder);
				try {
					if (m_App.getClientWorkstation() != null) {
						int deviceId = m_App.getClientWorkstation().getDeviceID();
						DbTools.updateSetting(m_App.getBaseProxy(), 1410, deviceId, localSetting);
					}
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}

			// create folders based on patient

			boolean usePatientName = RxSettings.getGN(56, 0) == 1;

			// When global setting 56 equals 1, the file goes into a LAST_FIRST subfolder
			// (upper-cased and trimmed) under the chosen folder, not into the chosen folder
			// itself. With no last name the subfolder name starts with "_".
			if (usePatientName) {
				String patientName = "";
				if (m_CPatient.getLastName() != null) patientName += m_CPatient.getLastName().toUpperCase().trim();
				if (m_CPatient.getFirstName() != null) patientName += "_" + m_CPatient.getFirstName().toUpperCase().trim();

				if (patientName != null && patientName.length() > 0) {
					exportFolder += FileTools.getFileSeparator() + patientName;
					File exportDir = new File(exportFolder);
					if (!exportDir.exists() || (!exportDir.isDirectory())) {
						exportDir.mkdirs(); // make all necessary
					}
				}
			}

			// add appropriate file suffix if missing
			String fileName = file.getName();


			// the default format/suffix is DCM
			String suff = "dcm";
			// use the image's own format as suffix when it is known
			if(cdiSelected.getImageInfo().getImageFormat() != null && !cdiSelected.getImageInfo().getImageFormat().isEmpty()) {
				suff = cdiSelected.getImageInfo().getImageFormat().toLowerCase(Locale.ROOT);
			}

			String fileNameWithoutSuffix = fileName;

			if (fileName.toLowerCase(Locale.ROOT).endsWith("." + suff)) {
				fileNameWithoutSuffix = fileName.substring(0, fileName.lastIndexOf("."));
			} else {
				fileNameWithoutSuffix = fileName;
				fileName += "." + suff;
			}

			String imagePath = exportFolder + FileTools.getFileSeparator() + fileName;

			File imageFile = new File(imagePath);
			// Creates the parent directory even when no patient subfolder was made, so the
			// exporter always has somewhere to write.
			imageFile.getParentFile().mkdirs();

			// Effectively-final copies, so the executor lambda can capture them.
			String exportFolderFinal = exportFolder;
			String fileNameFinal = fileName;
			String fileNameWithoutSuffixFinal = fileNameWithoutSuffix;
			String suffFinal = suff;
			// Created for every export type, but only the 2D path receives it.
			IProgressMonitor progressMonitor = new FxProgressMonitorLong(m_App.getPrimaryStage(), ResImg.L_PLEASE_WAIT, fileName, 0, 100);
			// Only 2D runs on the executor. 3D, model and CAD/CAM run straight away on the FX
			// thread, and CAD/CAM reuses the 2D exporter without a progress monitor.
			switch (exportType) {
			case EXPORT_2D:
				m_executorService.submit(() -> {
					ExportTools.export2DViaGenericExport(m_App, m_CPatient, cdiSelected, exportFolderFinal, fileNameFinal, fileNameWithoutSuffixFinal,
							imagePath, suffFinal, imageFile, progressMonitor);
				});
				break;
			case EXPORT_3D:
				ExportTools.export3DViaGenericExport(m_App, m_CPatient, cdiSelected, exportFolder, fileName, fileNameWithoutSuffix, imagePath);
				break;
			case EXPORT_3D_MODEL:
				ExportTools.export3DModel(m_App, m_CPatient, cdiSelected, exportFolder, fileNameWithoutSuffix);
				break;
			case EXPORT_CADCAM:
				ExportTools.export2DViaGenericExport(m_App, m_CPatient, cdiSelected, exportFolder, fileName, fileNameWithoutSuffix, imagePath, suff, imageFile, null);
				break;
			}
		});
	}

	/**
	 * The user is stored even before the GUI exists, so later calls from setPatient can reuse it.
	 * Edit is allowed with permission 55, or with 53 only when the current patient is assigned to
	 * this user; otherwise it is disabled.
	 */
	public void setUser(CUser user) {

		m_CUser = user;

		if (edit == null) {
			RxLogWriter.LOG.debug("FilesPanelFx:setUser:Fx GUI not yet initialized");
			return;
		}


		// some simple checks for authorization ---------
		boolean disable;

		if (m_CUser == null) {
			disable = true;
		} else if (m_CUser.hasPermission(55)) {
			disable = false;
		} else if (m_CUser.hasPermission(53)) {
			if (m_CPatient == null) {
				disable = true;
			} else {
				disable = !m_CPatient.isAssignedTo(m_CUser.getPersonID());
			}
		} else {
			disable = true;
		}
		/// ----------------------------------------------

		Platform.runLater(() -> { 
			refreshUserPreferences();
			edit.setDisable(disable);
			save.setDisable(disable);
		});
	}

	/**
	 * Takes a snapshot of the current view and filter toggles before applying the stored
	 * preferences, so that setViewChanges receives the previous state. It reads the toggle
	 * buttons, so it must run on the FX thread after they exist.
	 */
	private void refreshUserPreferences()
	{
    	if(m_App != null && m_App.getCurrentUser() != null) {
    		personId = m_App.getCurrentUser().getPersonID();
    		userPreferenceSettings = RxSettings.getUserSpecificSettingFromGlobalSettings(m_UserPreferenceSettingKeys, userPreferenceSettings, personId);

    		int previousView = -1; // 0 - carousel, 1 - category, 2 - tiles
    		if (sort_carousel.isSelected())
    			previousView = 0;
    		else if (sort_category.isSelected())
    			previousView = 1;
    		else previousView = 2;

    		int previousToothFilterVisibility = 0;
    		if ((tooth_filter.isSelected()))
    			previousToothFilterVisibility = 1;

    		int previousDateFilterVisibility = 0;
    		if ((date_filter.isSelected()))
    			previousDateFilterVisibility = 1;

    		// View mode from index 1: 0 is carousel, 1 is category, and any other value selects
    		// tiles.
    		if (userPreferenceSettings[1] == 0) {

    			sort_carousel.setSelected(true);
    		}
    		else if (userPreferenceSettings[1] == 1) {

    			sort_category.setSelected(true);
    		}
    		else { // 2

    			sort_tiles.setSelected(true);
    		}


    		m_ThumbnailSize = userPreferenceSettings[0];
    		m_ThumbnailGrouping = userPreferenceSettings[2];
    		// Grouping 0 (index 2) means placeholder tiles are treated as unjustified sorting.
    		sort_unjustified = (m_ThumbnailGrouping == 0);

    		if (userPreferenceSettings[3] == 0)
    			tooth_filter.setSelected(false);
    		else
    			tooth_filter.setSelected(true);

    		if (userPreferenceSettings[4] == 0)
    			date_filter.setSelected(false);
    		else
    			date_filter.setSelected(true);

    		if (userPreferenceSettings[5] == 0) {
    			expDateCol.setSortType(TreeTableColumn.SortType.DESCENDING);
    			sort_ascending = false;
    		} else {
    			expDateCol.setSortType(TreeTableColumn.SortType.ASCENDING);
    			sort_ascending = true;
    		}

    		// The layout changes are applied only once the carousel row has been built.
    		if (carousel_date_hbox != null) {
    			setViewChanges(previousView, previousToothFilterVisibility, previousDateFilterVisibility);
    		}
    	}
	}

	// returns list of created files
	public LinkedList<String> exportDcmImageToFile(boolean anonymize, boolean anonymizeNameOnly, ExportCase exportCase, int nCompressMode,
			boolean enhancedCT, CStudy cstudy, String pathName, CDecodedImage volumeImage) throws Exception {

		// relic:
		boolean useProcessedImage = true;
		boolean sendVOI_LUT = false;
		String[] forcedSOPClasses = null;
		String[] forcedModalities = null;

		Device m_ClientWorkstation = m_App.getClientWorkstation();
		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());

		LinkedList<String> exportedNames = DcmImage.saveImage(clientAeTitle, exportCase.getCpatient(), volumeImage, useProcessedImage,
				enhancedCT, cstudy, pathName, null, false, false, anonymize, 1, anonymizeNameOnly, sendVOI_LUT, forcedSOPClasses, forcedModalities, null,
				nCompressMode, null);

		return exportedNames;
	}


	public void setPatient(CPatient cpatient) {

		// reset all filters when no patient is selected
		if (cpatient == null) {
			// Filters are reset on the calling thread, before the patient field changes and before
			// the UI update is queued.
			resetFilters();
		}

		m_CPatient = cpatient;

		// Order matters here: buttons, then details, then filters, then setUser, then the image
		// list.
		Platform.runLater(() -> {
			boolean disabled = (cpatient == null);

			for (Button b : m_FxImportButtons) b.setDisable(disabled);
			for (Button b : m_Fx2DButtons) b.setDisable(disabled);
			for (Button b : m_Fx3DButtons) b.setDisable(disabled);
			for (Button b : m_FxCADCAMButtons) b.setDisable(disabled);
			for (Button b : m_FxExportButtons) b.setDisable(disabled);

			if (cpatient == null) {

				firstr.setText("");
				lastr.setText("");
				idr.setText("");
				dobr.setText("");
				genderr.setText("");
				comments.setText("");
				freeAccess.setSelected(false);

				// set image to white
				GraphicsContext gc = image.getGraphicsContext2D();
				gc.setFill(Color.WHITE);
				gc.fillRect(0, 0, image.getWidth(), image.getHeight());

			} else {

				/// details
				firstr.setText(cpatient.getFirstName());
				lastr.setText(cpatient.getLastName());
				idr.setText(cpatient.getDispID(0));
				dobr.setText(cpatient.getBirthDate());
				genderr.setText(cpatient.getGender());

				String commentText = cpatient.getAttribString(31);
				if (commentText != null) {
					comments.setText(commentText);
				} else {
					comments.setText("");
				}
				Integer freeAccessValue = cpatient.getAttribInteger(32);
				// A missing attribute 32 counts as no free access, and any nonzero value counts as
				// free access.
				freeAccess.setSelected((freeAccessValue == null) ? false : (freeAccessValue != 0));

				///image
				updatePatientImage(cpatient);
			}

			disableFilters();

			// refresh user handling
			setUser(m_CUser);

			// update table
			updateImageList();

		});
	}
}
