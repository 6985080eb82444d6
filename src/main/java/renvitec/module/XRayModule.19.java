/*
 * Hosts a patient's imaging view and turns menu actions into work on its images: creating a study,
 * partitioning one image, importing from a folder, files, DICOM or DICOMDIR, exporting DICOMDIR,
 * printing, DICOM storage, launching an external application and e-mail export. Most actions first
 * pass a permission or authorization check and stop quietly when it yields null. All of them share
 * the loaded-image context, the current patient and user, and the selected main image frame. After
 * images are added, the code calls notifyImageLoadListeners and then setOverviewImages(false), so
 * listeners and the overview see the new set without the image frame being reset.
 */
package renvitec.module;

import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.persistence.ImagePersistenceTools;
import belsatec.persistence.StudyPersistenceTools;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageParamDlg;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.tools.ImgExporter;
import renvitec.ui.DicomDirDlg;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.ImgPrintSetupDlg;
import renvitec.ui.MainImageFrame;
import renvitec.ui.PartitionDialog;
import renvitec.ui.StudySelectionDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.melmetra.LaunchTarget;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.IImagingServices;
import sellemex.iclient.ISmileDesignServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

/**
 * Swing panel that serves as the imaging module and also acts as listener, cloud steward and
 * second-opinion synchronizer for the application.
 */
public class XRayModule 
		extends
			RxPanel
		implements
			IRxImagingModule,
			IImagingServices,
			IImgOverviewListener,
			ICloudSteward,
			IntracamKeyEventHandler.Listener,
			IPersistenceListener,
			ISecondOpinionSynchronizer {
	
	protected IImagingProxy m_ImagingProxy; // ref to imaging proxy
	private IResourceProxy m_ResourceProxy; // ref to resource proxy
	private IBaseProxy m_BaseProxy;

	private Device m_ClientWorkstation; // reference to the workstation device
	protected IRxApplication m_App;
	protected Frame m_MainFrame;

	/**
	 * Folder the import file chooser opens in; it stays null until the first file of a successful
	 * onImportImage run sets it.
	 */
	private File m_ImportFolder;
	protected CPatient m_CPatient; // reference to the current selected patient
	protected ImgLoader m_ImgContext;
	protected CUser m_CUser;

	private CDicomAe m_StorageAE;
	/**
	 * Replaced on every onLaunchApp call, either by the target passed in or by the default looked
	 * up from the database.
	 */
	private LaunchTarget m_LaunchTarget;

	protected ImgOverviewPanel2 m_OverviewPanel;
	/**
	 * Created once with the panel and handed to every print editor, so navigator state carries
	 * over between editor sessions.
	 */
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();

	/**
	 * Frames whose images getOpenImages collects, in list order.
	 */
	protected LinkedList<MainImageFrame> m_ImageFrames;

	public IDentalRecordServices m_DentalRecordServices;
	private IPermissionService m_PermissionService;

	private Frame m_Owner;

	/**
	 * Closes all open images before the new study is created, so the view afterwards holds only
	 * the new, empty study.
	 */
	private void onNewStudy(CStudy cstudy) {
		onCloseAll();
		if (cstudy == null) {
			StudySelectionDlg ssdCSD = new StudySelectionDlg(m_MainFrame,
					ResImg.L_SELECT_TEMPLATE, false, false);
			if (ssdCSD.fill(m_ImagingProxy, m_ImgContext, false, true)) {
				ssdCSD.setVisible(true);
				// Any non-zero return counts as a cancelled dialog and ends the method before
				// anything is stored.
				if (ssdCSD.getReturnValue() != 0 /* dlg ok */) {
					return;
				}
				cstudy = ssdCSD.getSelectedStudy();
			}
		}

		// The study is stored before it is shown; on any Throwable the exception text is appended
		// to the message and the method returns, so no view is opened for a study that was not
		// saved.
		try {
			// add study to patient
			StudyPersistenceTools.insertNewStudy(m_ImagingProxy, cstudy,
					m_CPatient, m_CUser);
		} catch (Throwable e) {
			String msgStr = ResBase.MSG_FAILED_TO_SAVE_STUDY + "\n" + e;
			JOptionPane.showMessageDialog(this, msgStr, RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// An empty image list opens the freshly stored study with no images; the -1 is passed
		// through unchanged.
		AbstractList<CDecodedImage> emptyList = new LinkedList<CDecodedImage>();
		setCapturedImages(emptyList, cstudy, true, -1);
		
	}

	/**
	 * Works only when exactly one image is viewed in the selected frame; with zero or two or more
	 * images a warning is shown and nothing else happens.
	 */
	private void onPartitionImage() {
		LinkedList<CDecodedImage> imagesToExport = getSelectedMainFrame().getViewedImages(new LinkedList<CDecodedImage>());
		int imageCnt = imagesToExport.size();

		if (imageCnt != 1) {
			JOptionPane.showMessageDialog(getSelectedMainFrame().getMainPanel(),
					ResImg.E_PARTITION_OPEN_ONLY_ONE_IMAGE,
					ResBase.MSG_PARTITION_IMAGE,
					JOptionPane.WARNING_MESSAGE);
		} else {
			StudySelectionDlg ssdCSD = new StudySelectionDlg(m_MainFrame,
					ResImg.L_SELECT_TEMPLATE, false, false);
			if (ssdCSD.fill(m_ImagingProxy, m_ImgContext, false, true)) {
				
				//check  if application defines the target template
				CStudy cstudy = null;
				m_App.getLocalSettings();
				// Reads local setting 900 with fallback 0; only a positive value is matched
				// against template IDs. For example, with value 12 and a listed study whose
				// template ID is 12, that study is taken and the selection dialog is skipped.
				int val = CLocalSettings.getIntVal(900, 0);
				if (val > 0 ){ //if there is a default template defined. try to get it from list
					ArrayList<CStudy> studies = ssdCSD.getStudies();
					for (CStudy study : studies) {
						if (study.getCTemplate().getTemplateID() == val ){
							cstudy = study;
							break;
						}
					}
				} 
				if (cstudy == null)
					ssdCSD.setVisible(true);
				
				// Goes ahead when a study was preset from the setting or when the dialog returned
				// 0; otherwise the partition dialog never opens.
				if ((cstudy != null ) || (ssdCSD.getReturnValue() == 0 /* dlg ok */)) {
					
					if (cstudy == null)
						cstudy = ssdCSD.getSelectedStudy();

					PartitionDialog pd = new PartitionDialog(m_MainFrame,
							cstudy,
							imagesToExport.getFirst(), ssdCSD,
							m_CPatient, m_CUser, m_ImagingProxy,
							m_ClientWorkstation.getDeviceID(),
							m_App);
					pd.setVisible(true);

					if (pd.getReturnValue() == 0 /* dlg ok */){
						// Only images that the partition dialog reports as saved are shown, in the
						// study that dialog holds, which may differ from the one passed in.
						setCapturedImages(pd.getSavedImages(),pd.getStudy(),true, -1);//insert partitioned image
						
					}
				}
			}
		}
	}
	
	/**
	 * Only the first chosen entry is used; if it is not an existing directory, its parent folder
	 * is used, so picking a file imports everything beside it.
	 */
	public void onAutoImportImagesFromFolder(){
		String folderPath = null;
		File[] selected = UITools.openFileChooser(m_MainFrame,
				null,
				null,
				ResImg.L_IMPORT_ALL,
				RxText.L_OK, 
				false,
				true,
				true, 
				true,
				true);
		if (selected != null) {
			File file = selected[0];
			if ((!file.exists()) || (!file.isDirectory())){
				file = file.getParentFile();
			}
			folderPath = file.getAbsolutePath();
		}
		
		if (folderPath != null){
			File folder = new File(folderPath);
			// Matching is case-insensitive through Locale.ROOT lowercasing, so "SCAN.TIFF" is
			// accepted; DICOM files are not listed here.
			File[] files = folder.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String name) {
									boolean match = false;
									if (name.toLowerCase(Locale.ROOT).endsWith(".tif")
											|| name.toLowerCase(Locale.ROOT).endsWith(".tiff")
											|| name.toLowerCase(Locale.ROOT).endsWith(".jpg")
											|| name.toLowerCase(Locale.ROOT).endsWith(".jpeg")
											|| name.toLowerCase(Locale.ROOT).endsWith(".png")
											|| name.toLowerCase(Locale.ROOT).endsWith(".bmp")
										
									)
										match = true;
									return match;
								}
							});
			StringBuilder failed = new StringBuilder();
			// listFiles returns null when the folder cannot be read; in that case nothing is
			// imported, refreshed or reported.
			if (files != null) {
				for (File file : files){
					// Skips directories even when their names end in an image extension.
					if (file.isFile() ){
						try{
							boolean success = importImage(ResImg.L_IMPORT, 
									file, 
									false, 
									true, 
									4, 
									null, 
									-1.0, 
									false, 
									false, 
									false,
									false, 
									null, 
									null
									);
							// Only imports that return false are named in the final message; files
							// whose import throws are logged and left out of it.
							if(!success){
								failed.append(file.getName());
								failed.append("\n");
							}
						}catch(Exception e){
							RxLogWriter.LOG.error("XRayModule: autoImportImage(): ", e);
						}
					}
				}
				// Listeners and the overview are refreshed once after the whole folder, not after
				// each file.
				notifyImageLoadListeners();
				setOverviewImages(false);
				if (failed.length() > 0 ){
					JOptionPane.showMessageDialog(m_Owner, ResBase.ERR_FAILED_TO_DECODE_IMAGE + 
							":\n" + 
							failed.toString());
				}
				
			}
		}
		

	}

	/**
	 * open the file import dialog box and import an image from file
	 */
	protected void onImportImage() {
		// A null result means import was not authorized, and the chooser is never opened.
		if (m_PermissionService.authorizedForImport() == null)
			return;

		RxFileFilter filter = new RxFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("jpeg");
		filter.addExtension("tif");
		filter.addExtension("tiff");
		filter.addExtension("png");
		filter.addExtension("bmp");
		filter.addExtension("dcm");

		filter.setDescription("JPG, TIF, PNG & BMP Images");

		boolean bMultiSelectionEnabled = true;
		boolean bIsLoadDialog = true;
		boolean bShowImagePreview = true;
		boolean bOnlyDirectories = false;
		boolean bAcceptAllFilesFilter = true;
		File[] files = UITools.openFileChooser(m_MainFrame, filter, m_ImportFolder, null,
				null, bMultiSelectionEnabled, bIsLoadDialog,
				bShowImagePreview, bOnlyDirectories,
				bAcceptAllFilesFilter, false, -1, null,
				false, 
				UITools.PREFER_FX.NO);

		boolean isDicom = false;

		boolean dirSaved = false;

		// The licence for feature 108 is checked once and the same flag goes to every file's
		// import.
		boolean dicomfullEnabled  = m_App.isFeatureLicensed(108);

		if (files != null) {
			// The parameter dialog's apply-to-all option is offered only for multi-file
			// selections; it is switched off again after the loop so later single imports do not
			// inherit it.
			if (files.length > 1) {
				ImageParamDlg.enableApplyAll(true);
			} else {
				ImageParamDlg.enableApplyAll(false);
			}

			for (int n = 0; n < files.length; n++) {

				// A file named DICOMDIR, in any case, opens the DICOMDIR dialog instead of a plain
				// import; patients are imported only when no patient is selected, and the loop
				// then moves to the next file.
				if (files[n].getName().toLowerCase().equals("dicomdir")) {
					String clientAeTitle = CLocalSettings//
							.getDefaultClientAeTitle(// 
									m_ClientWorkstation.getDeviceID());

					boolean importPatients = m_CPatient == null;
					DicomDirDlg ddid = new DicomDirDlg(
							m_MainFrame,
							m_CUser,
							m_CPatient,
							getSelectedMainFrame(),
							m_App,
							m_ImagingProxy,
							m_ResourceProxy,
							m_BaseProxy,
							null,
							this,
							clientAeTitle,
							m_ClientWorkstation.getDeviceID(),
							false,
							importPatients,
							files[n]
					);
					ddid.setVisible(true);
					continue;
				}

				isDicom = false;

				// A name ending in "dcm" or having no dot at all is treated as DICOM: "IM0001" and
				// "x.dcm" are, "scan.jpg" is not.
				if (files[n].getName().toLowerCase().endsWith("dcm")) {
					isDicom = true;
				}

				if (files[n].getName().lastIndexOf(".") < 0) {
					isDicom = true;
				}

				// Once apply-to-all can be used, the per-image parameter dialog is suppressed for
				// the remaining files.
				boolean showDialog = true;
				if ( ImageParamDlg.isApplyAllPossible() ) {
					showDialog = false;
				}

				// After a failure the user is asked whether to go on only while files remain; any
				// answer other than Yes stops the loop.
				if (!importImage(ResImg.L_IMPORT, files[n], isDicom, false,
						-1, null, -1.0, showDialog, false, dicomfullEnabled, null)) {

					// continue with remaining images??
					if (n < files.length - 1) {
						int ret = JOptionPane.showConfirmDialog(
								m_MainFrame,
								ResImg.Q_CONTINUE_IMPORTING_IMAGES,
								ResImg.L_IMPORT, JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (ret != JOptionPane.YES_OPTION)
							break;
					}
				} else {
					// => store import directory
					if (!dirSaved) {
						m_ImportFolder = files[n].getParentFile();
						dirSaved = true;
					}
				}
			}

			ImageParamDlg.enableApplyAll(false);
		}

		// Runs even when the chooser was cancelled and files is null.
		notifyImageLoadListeners();

		boolean bResetImageFrame = false;
		setOverviewImages(bResetImageFrame);
		
	}
	
	/**
	 * Adds an image without replacing a copy already in the context.
	 */
	public void addImage(CDecodedImage dcmdecimg){
		addImage(dcmdecimg, false);
	}

	/**
	 * Ignores null images, a missing context and images of another patient; m_CPatient is
	 * dereferenced here, so it must be set whenever m_ImgContext is.
	 */
	public void addImage(CDecodedImage dcmdecimg, boolean replace) {
		boolean bResetImageFrame;
		if ((dcmdecimg == null)
				|| (m_ImgContext == null)
				|| (m_CPatient.getPersonID() != dcmdecimg.getImageInfo().getPatientID()))
			return;
		// A new ID is added; a known ID is removed and re-added only when replace is true,
		// otherwise the stored copy stays, but sorting and refresh still run.
		if (m_ImgContext.findImage(dcmdecimg.getImageID()) == null) {
			m_ImgContext.addImage(dcmdecimg);
		} else if (  replace ) {
			m_ImgContext.removeImage(dcmdecimg.getImageID());
			m_ImgContext.addImage(dcmdecimg, m_App.getImagingProxy());
		} else {
			RxLogWriter.LOG.debug("don't add duplicate image="+dcmdecimg.getImageID()+" to list, but sorting, updating etc. anyway");
		}

		// viewer update
		m_ImgContext.sortData();
		this.revalidate();

		notifyImageLoadListeners();

		bResetImageFrame = false;
		setOverviewImages(bResetImageFrame);
	}

	/**
	 * Every chosen file is imported as DICOM whatever its extension, and the parameter dialog is
	 * always requested.
	 */
	protected void onImportDicomImage() {
		if (m_PermissionService.authorizedForImport() == null)
			return;
		File[] files = UITools.openFileChooser(m_MainFrame, null, // filter
				null, // current dir
				null, // dialog title
				null,
				true, 
				true, 
				true, 
				false,
				true);

		boolean isDicom = true;
		if (files != null) {
			boolean dicomfullEnabled;
			dicomfullEnabled = m_App.isFeatureLicensed(108);
			for (int n = 0; n < files.length; n++) {

				if (!importImage(ResImg.L_IMPORT_DICOM, files[n],
						isDicom, false, -1, null, -1.0, true, false, dicomfullEnabled, null)) {

					// continue with remaining image??
					if (n < files.length - 1) {
						int ret = JOptionPane.showConfirmDialog(
								m_MainFrame,
								ResImg.Q_CONTINUE_IMPORTING_IMAGES,
								ResImg.L_IMPORT_DICOM,
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
						if (ret != JOptionPane.YES_OPTION)
							break;
					}
				}
			}
		}

		notifyImageLoadListeners();

		boolean bResetImageFrame = false;
		setOverviewImages(bResetImageFrame);
	}

	protected void onImportDicomDirImages() {
		Frame parentFrame = m_MainFrame;

		// Permission 57 is checked before import authorization; without it a warning is shown and
		// no dialog opens.
		if (!m_CUser.hasPermission(57)) {
			JOptionPane
					.showMessageDialog(
							parentFrame,
							ResImg.M_NO_APPROVAL_FOR_ADDING_PATIENTS,
							ResImg.L_IMPORT,
							JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if (m_PermissionService.authorizedForImport() == null)
			return;

		String clientAeTitle = CLocalSettings//
				.getDefaultClientAeTitle(// 
						m_ClientWorkstation.getDeviceID());
		
		// With no patient selected, the dialog is told to import patients as well.
		boolean importPatients = m_CPatient == null;
		DicomDirDlg ddid = new DicomDirDlg(
				parentFrame,
				m_CUser,
				m_CPatient,
				getSelectedMainFrame(), 
				m_App,
				m_ImagingProxy,
				m_ResourceProxy,
				m_BaseProxy,
				null,
				this,
				clientAeTitle,
				m_ClientWorkstation.getDeviceID(),
				false,
				importPatients
		);
		ddid.setVisible(true);
		
		// The refresh runs once setVisible returns, so images the dialog added reach the overview.
		notifyImageLoadListeners();

		boolean bResetImageFrame = false;
		setOverviewImages(bResetImageFrame);
	}

	/**
	 * Each viewed image is first saved through updateImage, then the DICOMDIR dialog opens in
	 * export mode with dental record services fetched from the application.
	 */
	private void onExportDicomDir() {

		if (m_PermissionService.authorizedForExport() == null)
			return;
		LinkedList<CDecodedImage> cdilist = getOpenImages(true);
		for (CDecodedImage cdi : cdilist) 
			ImagePersistenceTools.updateImage(
					m_ImagingProxy,
					cdi,
					true, 
					m_CUser,
					m_MainFrame
			);

		Frame parentFrame = m_MainFrame;
		String clientAeTitle = CLocalSettings//
				.getDefaultClientAeTitle(// 
						m_ClientWorkstation.getDeviceID());
		
		IDentalRecordServices dentalRecordServices = (IDentalRecordServices)m_App.getServiceProvider(IDentalRecordServices.class);
		
		
		DicomDirDlg ddid = new DicomDirDlg(
				parentFrame,
				m_CUser,
				m_CPatient,
				getSelectedMainFrame(),
				m_App,
				m_ImagingProxy,
				m_ResourceProxy,
				m_BaseProxy,
				dentalRecordServices,
				this,
				clientAeTitle,
				m_ClientWorkstation.getDeviceID(),
				true,
				false
		);
		ddid.setVisible(true);

		notifyImageLoadListeners();

		boolean bResetImageFrame = false;
		setOverviewImages(bResetImageFrame);
	}

	/**
	 * Print the images of the selected image frame
	 */
	protected void onPrint() {
		// Permission 63 is checked with an authorization dialog; the user it returns, who may
		// differ from m_CUser, is passed on to the print call.
		CUser au = m_PermissionService.checkAnyPermissionWithAuthDlg2(63);
		if (au == null)
			return;
		
		getSelectedMainFrame().wsPrint(m_MainFrame, 
				m_CPatient,
				m_DentalRecordServices, 
				au);
	}

	/**
	 * Edit print settings
	 */
	protected void onPrintSetup() {
		if (m_PermissionService.authorizedForPrinting() == null)
			return;

		ImgPrintSetupDlg setupDlg = null;

		setupDlg = new ImgPrintSetupDlg(
				m_MainFrame, 
				getSelectedMainFrame().getMainPanel(),
				m_ClientWorkstation,
				m_BaseProxy, 
				true
		);
		setupDlg.setVisible(true);
	}

	private void onPrintEditor(boolean dicom) {
		if (m_PermissionService.authorizedForPrinting() == null)
			return;
		// The overview panel is made visible before the print editor is built.
		if (!m_OverviewPanel.isVisible()){
			m_OverviewPanel.setVisible(true);
			revalidate();
			repaint();
		}

		m_App.setSelectedModule("Print", true);
		
		// Editor creation is queued on the Swing event thread, so it runs after the current event,
		// including the switch to the Print module, has been handled.
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run() {
				ImgPrintEditor setupDlg = new ImgPrintEditor(
						m_MainFrame, 
						getSelectedMainFrame().getMainPanel(),
						m_ClientWorkstation,
						m_BaseProxy,
						m_ImagingProxy,
						m_DentalRecordServices,
						dicom,
						m_App,
						m_IntraNavigatorState,
						m_ImgContext,
						getSelectedMainFrame(),
						XRayModule.this,
						m_CPatient,
						m_CUser, 
						null,
						getSelectedMainFrame().getSTLSplitter()
				);
				// Radiological findings are added to the layout only while the radiology tab is
				// selected; the editor is then given to the module registered as "Print", which
				// must be a PrintModule, under "2D".
				if (m_OverviewPanel.isRadiologyTabSelected()) {
					setupDlg.addRadiologicalFindingsToLayout();
				}
				((PrintModule)m_App.getModuleTable().get("Print")).setPrintEditor(setupDlg, "2D");
			}
		});
	}

	private void onDicomStorage() {
		// Only the result is checked for null; the storage call below uses the m_StorageAE field.
		if (getStorageAE(this) == null)
			return;
		
		String clientAeTitle = CLocalSettings//
				.getDefaultClientAeTitle(// 
						m_ClientWorkstation.getDeviceID());

		getSelectedMainFrame().dicomStorage(m_App, m_StorageAE, clientAeTitle, m_CPatient);
		
	}

	private void onLaunchApp(LaunchTarget launchTarget, boolean launchWebApp) {
		if (m_PermissionService.authorizedForExport() == null)
			return;
		
						
		m_LaunchTarget=launchTarget;
		// With no target passed, the default launch target is looked up from the database with the
		// fixed arguments 4, null and 33.
		if (m_LaunchTarget == null)
			m_LaunchTarget=DbTools.getDefaultLaunchTarget(m_App.getBaseProxy(), 
					4, null, 33);
		
		if (m_LaunchTarget == null) {
			JOptionPane.showMessageDialog(this, 
					ResImg.E_MSG_LAUNCH_TARGET_UNDEFINED,
					ResImg.L_LAUNCH_APP,
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		getSelectedMainFrame().launchApplication(m_LaunchTarget, this, 
				m_CPatient, launchWebApp);
	}

	/**
	 * Concatenates the images of all frames in frame order, either only those in view or each
	 * frame's full list; images held by more than one frame appear more than once.
	 */
	public LinkedList<CDecodedImage> getOpenImages(boolean getOnlyImagesInView) {
		LinkedList<CDecodedImage> imageList = new LinkedList<CDecodedImage>();
		if(getOnlyImagesInView)
			m_ImageFrames.forEach(f->imageList.addAll(f.getViewedImages(new LinkedList<CDecodedImage>())));
		else
			m_ImageFrames.forEach(f->imageList.addAll(f.getImageList()));
		return imageList;
	}

	/**
	 * Returns false without any dialog when no user or patient is set.
	 */
	public boolean sendEmail(){
		boolean bRes = false;

		if ((m_CUser == null) || (m_CPatient == null)) {
			return bRes;
		}

		// Permission 73 is checked through the authorization dialog; the authorizing user is
		// handed to the exporter.
		CUser au=m_PermissionService.checkAnyPermissionWithAuthDlg2(73);
		if (au == null) 
			return false;
		MainImageFrame imageframe = getSelectedMainFrame(); 
		// The image count is read from the selected frame before the standalone smile-design case
		// swaps in that module's frame for the export.
		int imageCnt = imageframe.getImageCount();
		if ( UITools.isSmileDesignStandalone() ) {
			SmileDesignModule smile = (SmileDesignModule) m_App.getServiceProvider(ISmileDesignServices.class);
			imageframe = smile.getMainImageFrame();
		}
		if (imageCnt == 0) {
			JOptionPane.showMessageDialog(imageframe.getMainPanel(), 
					ResImg.T_OPEN_IMAGE_FOR_EXPORT,
					ResImg.L_EXPORT, 
					JOptionPane.WARNING_MESSAGE);
			return bRes;
		}

		// Annotations and measurements are exported according to the frame's current display
		// settings.
		ImgExporter.exportImages(imageframe.getMainPanel(), 
				au, 
				m_CPatient, 
				m_App, 
				true, 
				imageframe, 
				imageframe.getSTLSplitter(), 
				imageframe.isShowAnnotations(), 
				imageframe.isShowMesurements());
		// The result is still false when the export was attempted.
		return bRes;
	}
}
