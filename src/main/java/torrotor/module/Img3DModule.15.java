/*
 * Exports the selected surface scan either to a local folder or into the DDX cloud export flow.
 * exportSurfaceImage checks the selection and fills in the export dialog, or shows it to the user.
 * It then works out the target folder and file name and starts a background thread. That thread
 * writes the data, optionally packages a viewer, and then either passes DDX file data to
 * createDDXInfo or writes an image info text file. The progress monitor is created on the calling
 * thread and closed by the worker thread, which also sets export_progressthread and
 * alternativeImagePathList.
 */
package torrotor.module;

import com.lansazo.dicom.AttributeList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.ui.DDXExportViewController;
import belsatec.uikit.RxPanel;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ControllableShape3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.ExportSurfaceScanDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

public class Img3DModule extends RxPanel implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle{

	public IImagingProxy		m_ImagingProxy;
	public IBaseProxy			m_BaseProxy;
	/**
	 * Used only on the cloud path: it supplies the export folder name and is given the full path
	 * of the exported file.
	 */
	private IDDXServices		m_DDXServices					= null;

	public IRxApplication		m_App;
	public Device				m_ClientWorkstation;
	public SurfaceScanUI		m_SurfaceScanUI;
	public CPatient				m_CPatient;

	/** member variable to keep the current user */
	protected CUser				m_CUser;

	protected AbstractButton 	m_ButtonExport;
	/**
	 * Recreated for every export; the worker thread closes it in its finally block whether or not
	 * the export succeeds.
	 */
	public ProgressMonitor 		m_ProgressMonitor;

	private SurfaceController	m_SurfaceController;
	/**
	 * The worker thread reads this before building DDX info; if it is still null after a
	 * one-second wait, the DDX file data is not updated.
	 */
	private DDXExportViewController	m_DDXViewController;

	/**
	 * Returns true once the export thread has started or no export was needed, so true does not
	 * mean the files are written; false means a warning was shown or the dialog was cancelled.
	 */
	@Override
	public boolean exportSurfaceImage(final boolean bDDXCloud,
			boolean use_defaults, String path_in, String name_in, final boolean multiframe_in, boolean include_pro, boolean pro_format, final boolean include_fitted, final boolean skip_volume, int binning_in) {

		if (bDDXCloud) {
			//DDX export
			int selectedImgID = m_SurfaceScanUI.getCImageIDForSelected();
			// When no image ID is resolved for the selection, setSelected is asked to pick one
			// before the shape lookup.
			if(selectedImgID < 0){
				//No ID found, try selecting one
				m_SurfaceScanUI.setSelected();
			}
			ControllableShape3D selectedShape = m_SurfaceScanUI.getSelectedOrOnlyShape();
			// Cloud export cannot go on without a shape, whether selected or the only one present.
			if(selectedShape == null){
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		
		final ExportSurfaceScanDlg exportSurfaceScanDlg = new ExportSurfaceScanDlg(this, m_ButtonExport, bDDXCloud);

		// With use_defaults the selection and exportability checks are skipped; the exportability
		// check is also waived for cloud export.
		if(m_SurfaceScanUI != null && !use_defaults) {
			if (!m_SurfaceScanUI.isShapeSelected()){
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			if (!m_SurfaceScanUI.isShapeExportable() && !bDDXCloud) {
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_IMAGE_CANT_BE_EXPORTED, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		try {
			SurfaceModel.SurfaceType sType = m_SurfaceScanUI.getSurfaceType();
			// The pro-type option is enabled only for PROFACE surfaces with a grid-based model; if
			// the query throws, the option is left untouched and the error is only logged.
			if (sType == SurfaceModel.SurfaceType.PROFACE && m_SurfaceScanUI.getSurfaceModel().isGridBasedProface())
				exportSurfaceScanDlg.enableProType(true);
			else 
				exportSurfaceScanDlg.enableProType(false);
		} catch (Exception e1) {
			RxLogWriter.LOG.catching(e1);
		}
		// Default mode needs both path and name; if either is null the dialog is shown even when
		// use_defaults is true.
		if (use_defaults && path_in != null && name_in != null) {
			exportSurfaceScanDlg.setFolder(path_in);
			exportSurfaceScanDlg.setFilename(name_in);
			// export with default settings, without viewer
			exportSurfaceScanDlg.setExportType(2);
			exportSurfaceScanDlg.setExportWithActiveOffset(true);
			exportSurfaceScanDlg.setExportWithViewer(false);
		} else {
			exportSurfaceScanDlg.setVisible(true);
			// Any return value other than 0 cancels the export.
			if ( exportSurfaceScanDlg.getReturnValue() != 0 ) {
				return false;
			}
		}
		// Dialog results are copied into finals because the worker thread reads them after this
		// method returns.
		final int exportType = exportSurfaceScanDlg.getExportType();
		final boolean useActiveOverlayOffset = exportSurfaceScanDlg.getExportWithActiveOffset();
		final boolean exportWithViewer = exportSurfaceScanDlg.getExportWithViewer();
		final boolean viewerAutoStart = exportSurfaceScanDlg.getViewerAutoStart();
		final String viewerLanguage = exportSurfaceScanDlg.getViewerLanguageAbbreviation();
		final int viewerPlatform = exportSurfaceScanDlg.getViewerPlatform();
		final boolean useCloud = bDDXCloud;
		final boolean includeModifications = exportSurfaceScanDlg.getIncludeModifications();

		String folder_tmp = null;
		String filename_tmp = null;

		ImageInfo iInfo = null;
		CImage cimage = null;

		// For cloud export the file name comes from the first attribute of type 3; if none exists
		// or it is empty, the name is "image" followed by RxTimeTools.getDateTime().
		if(bDDXCloud) {
			int selectedImgID = m_SurfaceScanUI.getCImageIDForSelected();
			ImageInfo ii = new ImageInfo();
			ii.setImageID(selectedImgID);
			try{
				boolean includePixels = false;
				boolean includeThumbnail = false;
				cimage = m_ImagingProxy.getCImage(ii, includePixels, includeThumbnail);
				iInfo = cimage.getImageInfo();
			} catch (Exception ex){
				RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to get CImage for surface scan. Surface not selected?", ex);
			}
			// The dialog's folder choice is ignored for cloud export.
			folder_tmp = m_DDXServices.getExportFolderName();
			String fileName = "";

			if (cimage != null) {

				LinkedList<ImageAttrib> attribs = cimage.getAttributes();
				int nAttribLen = attribs.size();

				for (int j = 0; j < nAttribLen; j++) {
					ImageAttrib imgAtt = attribs.get(j);
					if (imgAtt.getAttribType() == 3) {
						fileName = imgAtt.getStringValue();
						break;
					}
				}
				if (fileName.isEmpty())
					fileName = "image" + RxTimeTools.getDateTime();
			} else 
				fileName = "image" + RxTimeTools.getDateTime();
			filename_tmp = fileName;
		}
		else {
			folder_tmp	  = exportSurfaceScanDlg.getFolder();
			filename_tmp = exportSurfaceScanDlg.getFilename();
		}

		final String folder = folder_tmp;
		final String filename = filename_tmp;

		if(m_SurfaceScanUI != null) {
			// The range is 0 to 100 and both delays are zero, so the monitor pops up at once,
			// starting at 1.
			m_ProgressMonitor = new ProgressMonitor(Img3DModule.this, ResImg.L_EXPORT, ResImg3D.MSG_WRITING_DATA, 0, 100);
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);

			//for DDX cloud
			final ImageInfo iInfoForDDX = iInfo;
			final CImage cimageForDDX = cimage;

			// The thread name carries a timestamp; everything below runs after exportSurfaceImage
			// has already returned.
			export_progressthread = new Thread("ExportSurfaceScanThread " + RxTimeTools.getDateTimeString()) {
				@Override
				public void run() {

					AttributeList[] attrlist = null;

					// encapsulated STL (100) or PLY (101) export
					if (exportType == 100 || exportType == 101) {
						// Types 100 and 101 build DICOM attribute lists around STL or PLY bytes;
						// for other types, or when there is no current scan, attrlist stays null.
						CImage cimage = m_SurfaceController.getCurrentScan();
						byte stl_data[] = null;
						String mime = null;

						if (cimage != null && exportType == 100) {
							mime = "model/stl";
							stl_data = PMEncapsulatedSTLIOD.createSTLBytes(cimage);
						} else if (cimage != null && exportType == 101) {
							mime = "model/ply";
							stl_data = PMEncapsulatedSTLIOD.createPLYBytes(cimage);
						}
						if ( stl_data != null ) {
							// UIDs are updated before the attribute lists are built from the same
							// CImage.
							PMEncapsulatedSTLIOD.updateNecessaryUIDs(m_ImagingProxy, cimage);
							attrlist = PMEncapsulatedSTLIOD.getAttributeLists(m_CPatient, null,
									null, 
									null,
									cimage, false, 
									null, 
									mime, stl_data);
						}
					}

					try {
						if(exportWithViewer) {
							// Viewer exports place the data under
							// folder/VIEWER_EXPORT_IMAGE_FOLDER/filename/ so the viewer package
							// sits beside it in folder.
							String path = folder+FileTools.getFileSeparator()+ExportTools.VIEWER_EXPORT_IMAGE_FOLDER+FileTools.getFileSeparator()+filename+FileTools.getFileSeparator();
							m_SurfaceScanUI.exportSurfaceScan(
									path, 
									filename, 
									exportType, 
									useActiveOverlayOffset,
									useCloud, 
									includeModifications,
									attrlist);

							ExportTools.exportWithViewer(
									Img3DModule.this, 
									folder, 
									m_App,	
									m_ProgressMonitor, 
									2, 
									100,
									viewerPlatform, 
									viewerAutoStart, 
									viewerLanguage
									);
						} else {
							// just exporting, no viewer
							if (use_defaults) {
								// Default exports write every visible scan and make
								// "DDXExport_Dummy" the first entry unless it is already first; a
								// null or empty list is left as it is.
								alternativeImagePathList = m_SurfaceScanUI.exportAllVisibleSurfaceScans(folder, filename, exportType, useActiveOverlayOffset, useCloud);
								if (alternativeImagePathList != null && !alternativeImagePathList.isEmpty()) {
									String name = alternativeImagePathList.get(0);
									if (!name.equals("DDXExport_Dummy"))
										alternativeImagePathList.addFirst("DDXExport_Dummy");
								}
							}
							else {
								m_SurfaceScanUI.exportSurfaceScan(
										folder, 
										filename, 
										exportType, 
										useActiveOverlayOffset,
										useCloud, 
										includeModifications,
										attrlist);
							}
						}


						// For cloud export the file extension follows the type: type 2 gives
						// folder/filename.STL and imageType 8, types 1 and 0 give OBJ and PRO with
						// imageType -1, and any other type leaves a trailing dot.
						if (useCloud) {

							String fileName = folder+FileTools.getFileSeparator()+filename+".";
							int imageType = -1;
							//set extension for exported file 
							if (exportType == 2){
								fileName = fileName + "STL";
								imageType = 8;
							} else if(exportType == 1){
								fileName = fileName + "OBJ";
							} else if(exportType == 0){
								fileName = fileName + "PRO";
							}

							m_DDXServices.setExportFileName(fileName);

							// Only one file is described, so both arrays hold a single entry.
							int exportCount = 1;

							//update DDX file data
							ImageInfo[] 				imageInfoArray 	= new ImageInfo[exportCount];
							LinkedList<ImageAttrib>[] 	attribsListArray = new LinkedList[exportCount];

							if (cimageForDDX != null) {
								imageInfoArray[0] 	= iInfoForDDX;
								LinkedList<ImageAttrib> attribs = cimageForDDX.getAttributes();
								attribsListArray[0] = attribs;
							}
							else {
								// Without a fetched CImage a placeholder is sent: an ImageInfo
								// carrying only imageType and one attribute reading "surface not
								// selected".
								ImageInfo ii = new ImageInfo();
								ii.setImageType(imageType);
								imageInfoArray[0] = ii;

								ImageAttrib att = new ImageAttrib();
								att.setStringValue("surface not selected");
								LinkedList<ImageAttrib> attribs = new LinkedList<ImageAttrib>();
								attribs.add(att);
								attribsListArray[0] = attribs;
							}

							if (m_DDXViewController == null) {
								try {
									// A single one-second wait, with any interruption ignored; the
									// controller is checked once more afterwards.
									sleep(1000); // just wait a bit
								} catch (Exception e) {}
							}

							//check again after waiting
							if(m_DDXViewController != null){
								createDDXInfo(iInfoForDDX, attribsListArray);
							} else {
								RxLogWriter.LOG.info("Img3DModule:onExportImage() - Sender dialog does not exists yet. Cannot update file data");
							}
						} else {
							String path = folder;
							// For local export the info file goes next to the exported data,
							// inside the per-file viewer subfolder when a viewer was packaged.
							if (exportWithViewer) {
								path = path + FileTools.getFileSeparator()+
										ExportTools.VIEWER_EXPORT_IMAGE_FOLDER+FileTools.getFileSeparator()
										+filename+FileTools.getFileSeparator();
							}
							int imageID = m_SurfaceScanUI.getCImageIDForSelected();
							ImageInfo ii = new ImageInfo();
							ii.setImageID(imageID);
							CImage cimage = null;
							try{
								boolean includePixels = false;
								boolean includeThumbnail = false;
								cimage = m_ImagingProxy.getCImage(ii, includePixels, includeThumbnail);
							} catch (Exception ex){
								RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to get CImage for surface scan", ex);
							}

							/* extract the information from the CImage to write it in the image info file */
							String infoPath = path + FileTools.getFileSeparator() + filename + ".txt";
							// The last extension is stripped, so "scan.stl" gives "scan.txt"; idx
							// > 0 means a name starting with its only dot, such as ".x", keeps its
							// full name plus ".txt".
							int idx = filename.lastIndexOf(".");

							if(idx > 0) {
								infoPath = path + FileTools.getFileSeparator() + filename.substring(0, idx) + ".txt";
							}

							ImageInfo infoToWrite = cimage.getImageInfo();

							// The format written to the info file follows the export type; types
							// 100 and 101 keep the format already stored in the image info.
							switch (exportType) {
							case 2:
								infoToWrite.setImageFormat("stl");
								break;

							case 1:
								infoToWrite.setImageFormat("obj");
								break;

							case 0:
								infoToWrite.setImageFormat("pro");
								break;

							case 3:
								infoToWrite.setImageFormat("ply");
								break;

							default:
								break;
							}
							try {
								ExportTools.writeImageInfoFile(cimage,
										m_CPatient,
										m_CUser.getCPerson(),
										infoPath,
										infoToWrite,
										false);
							} catch (Exception ex) {
								RxLogWriter.LOG.catching(ex);
								RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to write image info file for surface scan - " + infoPath,  ex);
							}
						}
					}
					catch(Throwable ex) {

						RxLogWriter.LOG.catching(ex);
						String decoratedErrorMsg = ex.getMessage();
						// A missing message, or one reading "null", is shown as "N/A" in both the
						// log and the error dialog.
						if (decoratedErrorMsg == null || decoratedErrorMsg.equalsIgnoreCase("null")) decoratedErrorMsg = "N/A";
						String msg = ResImg3D.MSG_ERROR_DURING_EXPORT + " " + decoratedErrorMsg;
						RxLogWriter.LOG.info(msg, true);
						JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);

					} finally {
						// Closing the monitor and saving the dialog settings for this
						// workstation's device ID happen whatever the outcome; a failure while
						// saving is only logged.
						m_ProgressMonitor.close();
						// update settings in any case!
						try {
							exportSurfaceScanDlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
						} catch (Throwable ex1) {
							RxLogWriter.LOG.catching(ex1);
							String msg = ex1.getMessage();
							RxLogWriter.LOG.info(msg, true);
						}
					}
				}
			};
			export_progressthread.start();
		}

		return true;
	}

	/**
	 * Set each time an export with a surface scan UI starts; the method does not wait on it.
	 */
	Thread export_progressthread;
	/**
	 * Replaced only by default-mode exports without a viewer, where it holds the written paths
	 * after the leading "DDXExport_Dummy" entry.
	 */
	LinkedList<String> alternativeImagePathList;

}
