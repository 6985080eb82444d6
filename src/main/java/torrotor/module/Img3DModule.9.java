/*
 * Provides the 3D imaging module panel's actions for handing the current volume or surface scan to
 * other consumers: an external application, a DICOM storage node, printing and a DDX transfer.
 * Launching resolves a LaunchTarget, decodes its module ID into export options, exports the image
 * into a folder and then starts the target process with a command line built from patient, file
 * name and extra file paths. DICOM storage gathers the current image and each visible surface
 * overlay into a list that the storage dialog sends. The DDX export first checks keys and any
 * running transfer, then exports, and later receives the exported file's details through
 * createDDXInfo.
 */
package torrotor.module;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import javafx.application.Platform;
import javax.swing.JOptionPane;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.IPermissionService;
import belsatec.types.CommandLine;
import belsatec.ui.DDXExportViewController;
import belsatec.ui.DDXViewFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import renvitec.module.GenericPortalExportTools;
import torrotor.dicom.DicomStorage3DDlg;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.melmetra.LaunchTarget;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle
{
	/**
	 * Proxies, services and controllers are public or package fields read directly by the launcher
	 * thread and the export paths, so they must be set before any action runs.
	 */
	public IImagingProxy m_ImagingProxy;
	public IBaseProxy m_BaseProxy;
	private IDDXServices m_DDXServices = null;
	public IRxApplication m_App;
	
	/**
	 * Its device ID selects the default client AE title for DICOM storage.
	 */
	public Device m_ClientWorkstation;
	
	private IImagingServices m_ImagingServices;
	private IPermissionService m_PermissionService;
	
	/**
	 * Overwritten by every launch and read only inside that launch's background thread.
	 */
	private LaunchTarget m_LaunchTarget;
	public SurfaceScanUI m_SurfaceScanUI;
	public ImageController m_ImageController;
	
	public CPatient m_CPatient;

    protected CUser m_CUser;
	
	/**
	 * Fallback for DICOM storage when the image controller has no image; used only if it is a
	 * DICOM-supported surface object.
	 */
	private CImage m_saveSTL; 
	
	public static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	ActionController m_ActionController;
	private SurfaceController m_SurfaceController;
	
	/**
	 * Kept across exports so a running transfer blocks a new one and the previous stage can be
	 * closed before a new view opens.
	 */
	private DDXExportViewController m_DDXViewController;
	
	/**
	 * When set, the launcher polls it every 100 ms after exporting and only builds the command
	 * line once it has ended.
	 */
	Thread export_progressthread;
	/**
	 * Read by the launcher when the export returns no paths, and by createDDXInfo, where a first
	 * entry of "DDXExport_Dummy" marks a DDX export.
	 */
	LinkedList<String> alternativeImagePathList;
	
	private void onLaunchApp(final String target_name, final boolean launchWebApp)
	{
		// A null result from the permission check aborts before any thread is created.
		if(m_PermissionService.authorizedForExport() == null) {
			return;
		}
		
		// Target lookup, export and process start run on a separate thread; the cursor is switched
		// around the slow steps.
		Thread launcherThread = new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				boolean isOrthoLaunch = false; 
				boolean orthoStudionLauchXML = false;

				m_LaunchTarget = null;
				if (target_name != null)
				{
					final String targetName = target_name;

					// Any name containing the preset (case-insensitive) counts as an ortho launch,
					// which later pads a single extra file with an empty entry.
					if (targetName.toUpperCase().contains("PRESET_ORTHOSTUDIO"))
					{
						isOrthoLaunch = true;
					}

					boolean isSurfaceScanTab = (getCurrentUI() == m_SurfaceScanUI);
					String targetName2send = targetName;
					
					// On the surface scan tab the exact preset is sent under its surface variant,
					// so the XML launch check below never matches there.
					if (targetName.equalsIgnoreCase("PRESET_ORTHOSTUDIO") && isSurfaceScanTab)
					{
						targetName2send= "PRESET_ORTHOSTUDIO_SURFACE";
						//override lauch xml since in stl not dicom
						orthoStudionLauchXML = false;
					}
					
					// The first target whose name equals targetName2send exactly wins; with no
					// match m_LaunchTarget stays null and the not-configured message is shown.
					LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(m_App.getBaseProxy(), 0);
					
					for (LaunchTarget t : targets)
					{
						if (targetName2send.equals(t.getName()))
						{
							m_LaunchTarget = t;
							break;
						}
					}
					//check if we use write xml file for ortho studio
					if (m_LaunchTarget!=null)
					{
						if (targetName2send.equalsIgnoreCase("PRESET_ORTHOSTUDIO"))
						{
							// XML mode is used only when the target's command line contains the %O
							// placeholder.
							if ((m_LaunchTarget.getCommandLine()!=null) && (m_LaunchTarget.getCommandLine().contains("%O")))
							{
								orthoStudionLauchXML = true;
							}
						}			
					}
				}
				else
				{
					// With no name, the default target is taken only when the low byte of its
					// module ID is 5 to 8; otherwise nothing is launched.
					LaunchTarget defaultTarget = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 8);

					// only accept a default target of the image module types 5 to 8
					if (defaultTarget != null && 
							(((defaultTarget.getModuleID() & 0xFF) == 5
							|| ((defaultTarget.getModuleID() & 0xFF) == 6)
							|| ((defaultTarget.getModuleID() & 0xFF) == 7)
							|| ((defaultTarget.getModuleID() & 0xFF) == 8))))
					{
						m_LaunchTarget = defaultTarget;
					}
				}

				if (m_LaunchTarget == null)
				{
					JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED,
					        ResImg.L_LAUNCH_APP, 2);
					return;
				}

				boolean stlexport = false;
				int imageID = 0;
				boolean exportSTL = false;
				
				// The low byte of the module ID picks the export kind: 7 means STL, 6 single-frame
				// DICOM, 8 calibrated data without the volume; other values give multiframe DICOM
				// of the current image.
				if (((m_LaunchTarget.getModuleID() & 0xFF) == 7))
				{
					exportSTL = true;
				}

				if (exportSTL == false)
				{
					CImage cimage = m_ImageController.getCImage();
					if (cimage == null)
					{
						return;
					}
					imageID = cimage.getImageID();
				}
				else
				{
					if (getCurrentUI() == m_SurfaceScanUI && m_SurfaceScanUI != null)
					{
						// An ID of 0 means nothing is selected, so the first ID from
						// getSurfaceScansImageIDs(true) is used instead; an empty list aborts.
						imageID = m_SurfaceScanUI.getCImageIDForSelected();
						
						if (imageID == 0)
						{
							ArrayList<Integer> list = m_SurfaceScanUI.getSurfaceScansImageIDs(true);							
							if (list == null || list.isEmpty())
							{
								RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:no image to launch with");
								return;
							}
							else
							{
								imageID = list.get(0);
							}
						}						
						stlexport = true;
					}
					else
					{
						RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:no image to launch with");
						return;
					}
				}

				// Clamped to 1..3: a stored 0 becomes 1 and a stored 5 becomes 3.
				int binning = CLocalSettings.getIntVal(10, 1, true);
				if (binning < 1)
				{
					binning = 1;
				}
				else if (binning > 3)
				{
					binning = 3;
				}

				setCursor(WAIT_CURSOR);

				boolean multiframe = true;

				if ((m_LaunchTarget.getModuleID() & 0xFF) == 6)
				{
					multiframe = false;
				}

				boolean includeproface = false;
				// Bits 0x100 and 0x200 of the module ID each enable the proface part, and 0x200
				// also turns off profaceformat; for ID 0x206 the export is single-frame with
				// includeproface true and profaceformat false.
				if((((m_LaunchTarget.getModuleID() & 0x100) >> 8) != 0) || (((m_LaunchTarget.getModuleID() & 0x200) >> 8) != 0))
				{
					includeproface = true;
				}

				boolean profaceformat = true;
				if (((m_LaunchTarget.getModuleID() & 0x200) >> 8) != 0)
				{
					profaceformat = false;
				}

				boolean include_fitted = false;
				
				if (((m_LaunchTarget.getModuleID() & 0x400) >> 8) != 0)
				{
					include_fitted = true;
				}

				boolean skip_volume = false;
				// Type 8 forces include_fitted so the calibrated image exists even though the
				// volume itself is skipped.
				if ((m_LaunchTarget.getModuleID() & 0xFF) == 8)
				{
					include_fitted = true; //is needed to get the calibrated image created
					skip_volume = true;
				}
				
				String path;
				String fileName;

				// Single-frame exports go into a per-image temp subfolder with file prefix
				// "<imageID>_", e.g. ID 42 gives folder 42 and prefix "42_"; multiframe exports
				// land directly in the temp folder as "42.dcm", or "42" for STL.
				if (!multiframe)
				{
					File newdir = new File(FileTools.getTempDir() + Integer.toString(imageID));

					if (!newdir.exists())
					{
						newdir.mkdir();
					}

					path = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
					fileName = Integer.toString(imageID) + "_";
				}
				else
				{
					path = FileTools.getTempDir();
					if (stlexport)
					{
						fileName = Integer.toString(imageID);
					}
					else
					{
						fileName = Integer.toString(imageID) + ".dcm";
					}
				}

				// For a web app the user picks the export folder; cancelling aborts, and that
				// folder is later handed to the portal instead of a command line.
				if (launchWebApp)
				{
					setCursor(DEFAULT_CURSOR);
					File[] files = UITools.openFileChooser(null, null, null, ResImg.T_CHOOSE_EXPORT_FOLDER, null, false,
					        false, false, true, false);

					if (files == null || files.length <= 0)
					{
						return;
					}

					path = files[0].getAbsolutePath();
				}

				setCursor(WAIT_CURSOR);			
				LinkedList<String> altFiles = null;
				try
				{
					RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:exporting data");
					// In XML mode the returned file name replaces the computed one and altFiles
					// stays null.
					if (orthoStudionLauchXML)
					{
						m_ActionController.onExport(true);
						fileName = TransferTools.exportOrthoStudioLauchValues(m_CPatient, m_ImageController.getCImage(), path, m_ImagingProxy);
					}
					else
					{
						altFiles = onExportImage(false, true, path, fileName, multiframe, includeproface, profaceformat,
						        include_fitted, skip_volume, binning);
					}

					if (export_progressthread != null)
					{
						if (export_progressthread.isAlive())
						{
							RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:waiting for export to finish");
							// progress thread is running, wait to finish
							do
							{
								// Blocks the launcher thread until the progress thread has ended,
								// so the launched program never sees a partly written file.
								Thread.sleep(100);
							}
							while (export_progressthread.isAlive());
						}
					}
					RxLogWriter.LOG.debug("Img3DModule:onLaunchApp:export finished");
					System.runFinalization();
				}
				catch (Throwable e)
				{
					RxLogWriter.LOG.catching(e);
					setCursor(DEFAULT_CURSOR);

					String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED_TO_GET_IMAGE;
					RxLogWriter.LOG.error(msg, e);

					msg += "\n";
					msg += e.getMessage();

					JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
					return;
				}

				if (launchWebApp)
				{
					GenericPortalExportTools.launchPortal(m_LaunchTarget, path);
					setCursor(DEFAULT_CURSOR);
					return;
				}

				// If the export returned no paths, the field list is used in their place.
				if (altFiles == null || altFiles.size() < 1)
				{
					RxLogWriter.LOG.debug("Using altimgpathlist");
					altFiles = alternativeImagePathList;
				}

				if (altFiles != null)
				{
					if ((altFiles.size() == 1) && (isOrthoLaunch))
					{
						// for an ortho studio launch with only a first container, add an empty second one
						altFiles.add("");
					}
				}

				// Multiframe and XML launches pass the full file path; single-frame launches pass
				// the per-image temp folder with a trailing separator.
				if (multiframe == true || orthoStudionLauchXML == true)
				{
					fileName = path + fileName;
				}
				else
				{
					fileName = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
				}

				setCursor(DEFAULT_CURSOR);
							
				LinkedList<String> cmdList = new LinkedList<String>();
				
				// The target's path is split into the command itself, then the formatted command
				// line arguments for patient, file and extra paths are appended.
				String launchCommand = m_LaunchTarget.getPath();
				
				cmdList.addAll(CommandLine.formatLaunchCommand(launchCommand));
				
				try
				{
					cmdList.addAll(CommandLine.formatCommandLineAsList(m_LaunchTarget.getCommandLine(), m_CPatient,
					        fileName, altFiles));
					ProcessBuilder pb = new ProcessBuilder(cmdList);
					
					RxLogWriter.LOG.info("Launching: " + cmdList.toString());
					// The process is started without waiting for it; a failure to start shows the
					// full command list in a warning.
					pb.start();
				}
				catch (Throwable e)
				{
					String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED + " " + m_LaunchTarget.getName() + "\n"
					        + launchCommand
					        + "\nCommand Line: " + cmdList.toString() + "\n";

					RxLogWriter.LOG.error(msg, e);

					msg += e.getMessage();

					JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_LAUNCH_APP,
					        JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
			
		});

		launcherThread.start();
	}

	private void onDicomStorage()
	{
		// A null storage AE returns early unless the client runs as a viewer, in which case the
		// dialog opens with a null AE.
		CDicomAe stoargeAE = m_ImagingServices.getStorageAE(this);
		Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

		if ((stoargeAE == null) && (isViewer == false))
		{
			return;
		}

    	String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		CImage cimage = m_ImageController.getCImage();

		// Without a current image, the saved STL is tried first, then the surface controller's
		// current scan.
		if (cimage == null)
		{
			if (m_saveSTL != null && PMEncapsulatedSTLIOD.isDICOMSupportedSurfaceObj(m_saveSTL))
			{
				cimage = m_saveSTL;
			}
			else
			{
				if (m_SurfaceController != null)
				{
					if (m_SurfaceController.getCurrentScan() != null)
					{
						cimage = m_SurfaceController.getCurrentScan();
					}
				}
			}
		}

		
		CDecodedImage cdimage = new CDecodedImage(cimage);

		// The window center is the voxel cube level shifted down by 1000, e.g. a level of 1400
		// gives a center of 400; both values are also written into the image's attributes.
		cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
		cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

		cimage.replaceAttribute(181, cdimage.m_WindowCenter);
		cimage.replaceAttribute(180, cdimage.m_WindowWidth);

		LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();

		cdimages.add(cdimage);

		CStudy cstudy = null;

		CSurfaceOverlay surfaceOverlay = null;
		byte[] stlData = null;

		LinkedList<CSurfaceOverlay> overlays = cimage.getCSurfaceOverlays();
		LinkedList<CSurfaceOverlay> visibleOverlays = new LinkedList<CSurfaceOverlay>();

		// Only visible overlays are exported.
		if ((overlays != null) && !overlays.isEmpty())
		{
			for (CSurfaceOverlay so : overlays)
			{
				if (so.isVisible())
				{
					visibleOverlays.add(so);
				}
			}
		}

		/*
		 *  each visible STL overlay is added as an extra image carrying only that overlay
		 */
		if (!visibleOverlays.isEmpty())
		{
			for (CSurfaceOverlay so : visibleOverlays)
			{
				try
				{
					// Each clone keeps the decoded image but has its overlay list replaced by the
					// single overlay and its type changed, so every visible overlay is sent as its
					// own object after the main image.
					CDecodedImage cdImplant = cdimage.cloneImage();
					
					cdImplant.getCImage().getCSurfaceOverlays().clear();
					cdImplant.getCImage().addSurfaceOverlay(so);

					cdImplant.getCImage().getImageInfo().setImageType(8);
					cdImplant.getCImage().getImageInfo().setImageSubType(151);

					cdimages.add(cdImplant);
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(this, e, "Failed to set STL overlay",
					        JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		final DicomStorage3DDlg dicomStorageDlg = new DicomStorage3DDlg(m_App, null, m_BaseProxy, m_ImagingProxy,
				m_CPatient, m_CUser, stoargeAE, clientAeTitle, cdimages, cstudy);

		dicomStorageDlg.setVisible(true);
	}

	/**
	 * Returns the imaging services used by this module's 2D save, print and storage calls.
	 */
	public IImagingServices getImagingServices()
	{
		return m_ImagingServices;
	}
	
	/**
	 * Printing goes through the current UI's 2D save with the print flag and without DICOM, after
	 * the printing permission check.
	 */
	protected void onPrint(ActionEvent event)
	{
		if(m_PermissionService.authorizedForPrinting() == null) {
			return;
		}
		
		boolean printing = true;
		boolean dicom = false;
		
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}
	
	/**
	 * Same as onPrint but with the DICOM flag set.
	 */
	protected void onDicomPrint()
	{
		if(m_PermissionService.authorizedForPrinting() == null) {
			return;
		}

		boolean printing = true;
		boolean dicom = true;
		
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}

	private void onDDXExport() 
	{
		// Without DDX services the export cannot run, so the keys message is shown and nothing is
		// exported.
		if (m_DDXServices == null)
		{
			RxLogWriter.LOG.info("Img3DModule:onDDXExport() - DDX services are not initialized. Config problem?");
			JOptionPane.showMessageDialog(Img3DModule.this, ResImg.L_TB_H_DDX_KEYS, 
					ResImg.L_TB_H_DDX_EXPORT, JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (null == m_PermissionService.authorizedForExport())
		{
			return;
		}

		// check if DDX keys exist 
		String appKey = null; 
		String appPrvKey = null;
		CUser currentUser = m_App.getCurrentUser();
		boolean bSetKeys = false;

		if (currentUser != null)
		{
			appKey = currentUser.getCPerson().getDDXPublicKey();
			appPrvKey = currentUser.getCPerson().getDDXPrivateKey();

			bSetKeys = false;
			// Keys are applied only when both are present and longer than 20 characters; otherwise
			// earlier keys stay in effect, and the export stops if the services report none set.
			// With no current user this whole check is skipped.
			if ((appPrvKey != null && appKey != null) && (appPrvKey.length() > 20 && appKey.length() > 20))
			{
				bSetKeys = true;
			}

			if (bSetKeys)
			{
				m_DDXServices.setUserKeys(appKey, appPrvKey);
			}

			if (m_DDXServices.bAreKeysSet() == false) 
			{
				JOptionPane.showMessageDialog(Img3DModule.this, ResImg.L_TB_H_DDX_KEYS, 
						ResImg.L_TB_H_DDX_EXPORT, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}


		// show the ddx dialog only if the previous transfer is finished
		boolean bSendingFiles = false;
		if (m_DDXViewController != null)
		{
			bSendingFiles = m_DDXViewController.isSending();
		}

		LinkedList<String> alternativePath = null;
		// no new export while a transfer is still running
		if (bSendingFiles == false) 
		{
			alternativePath = onExportImage(true, true);
		}

		if (alternativePath == null || alternativePath.size() < 1)
		{
			return;
		}

		DDXViewFactory viewFactory = new DDXViewFactory(m_DDXServices, m_App);
		// The previous stage is closed on the JavaFX thread, while the new view is created
		// immediately on the calling thread.
		if (m_DDXViewController != null)
		{
			Platform.runLater(() -> {
				viewFactory.closeStage(m_DDXViewController.getStage());
			});
		}
		m_DDXViewController = viewFactory.showDDXExportView();
	}

    // updates the DDX export view with the exported file
    public void createDDXInfo(ImageInfo imgInfo, LinkedList<ImageAttrib>[] imageAttribs) 
    {
    	// Starts with the given info and a null file name; both are replaced only when the
    	// services report an export file name.
    	String[] fileNames = new String[1];
    	ImageInfo [] imageInfos = new  ImageInfo[1];
    	imageInfos[0] = imgInfo;
    	if (alternativeImagePathList != null)
    	{
    		// A DDX export is marked by "DDXExport_Dummy" as the first entry, with the real file
    		// path as the second.
    		if (alternativeImagePathList.size() > 1)
    		{
	    		if (alternativeImagePathList.get(0).equals("DDXExport_Dummy"))
	    		{
	    			//is a ddx export
	    			m_DDXServices.setExportFileName(alternativeImagePathList.get(1));
	    		}
    		}
    	}
    	
    	try {
    		String path = m_DDXServices.getExportFileName();
	    	ImageInfo iInfo = new ImageInfo(imgInfo);
	    	if (path != null)
	    	{
	    		File file = new File(path);
	    		int size = 0;
	    		// The exported file's length on disk becomes the image size; a missing file gives
	    		// 0.
	    		size = (int)file.length();
	    		iInfo.setImageSize(size);
	    		fileNames[0] = path;
	    		imageInfos[0] = iInfo;
	    	}

	    	// Any exception here, including a null view controller, is only logged at debug level.
	    	m_DDXViewController.setFileNames(imageInfos, fileNames);
    	}
    	catch(Exception ex)
    	{
    		RxLogWriter.LOG.debug(ex);
    	}
    	
	}
}
