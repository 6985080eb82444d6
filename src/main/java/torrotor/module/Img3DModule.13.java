/*
 * Saves 2D images taken from the 3D view into the imaging database, and starts 3D, 4D and STL
 * exports. process2DImage encodes each decoded image as PNG and rewrites its attributes from the
 * loaded volume, the worklist and the current level settings. It then inserts the image through
 * the imaging proxy and, on the Swing event thread, hands the whole batch to the imaging module.
 * The export methods first ask the permission service and reset the shared
 * alternativeImagePathList field. They then run the export on a new named thread, so they return
 * before the export finishes.
 */
package torrotor.module;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRx3dImagingModule;
import belsatec.tools.IPermissionService;
import belsatec.tools.SettingsDelegator;
import belsatec.ui.DDXExportViewController;
import belsatec.uikit.RxPanel;
import renvitec.module.XRayModule;
import renvitec.ui.ImgPrintEditor;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.ui.PlanElementSTLExporter;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.SyncObject;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

import romexis_lib_sync.tools.SynchronizationMarshallingTools;

public class Img3DModule extends RxPanel
implements IRx3dImagingModule, IImageLoadListener, IModuleLifeCycle
{
	public IImagingProxy m_ImagingProxy;
	public IBaseProxy m_BaseProxy;
	private IDDXServices m_DDXServices = null;
	public Device m_ClientWorkstation;
	private SettingsDelegator m_SettingsDelegator;
	public CWorklistEntry m_WorklistEntry;
	private IImagingServices m_ImagingServices;
	private IPermissionService m_PermissionService;
	public MyCardLayout m_MainCardLayout;
	public ImageController m_ImageController;
	protected RendererPanelRT m_RendererPanel;
	public CPatient m_CPatient;
	protected CUser m_CUser;
	private SurfaceController m_SurfaceController;
	private DDXExportViewController m_DDXViewController;
	/**
	 * Holds only the most recently started export thread; each new export overwrites it.
	 */
	Thread export_progressthread;
	/**
	 * Replaced on every export call and returned at once; the shown code only ever adds the DDX
	 * marker string to it.
	 */
	LinkedList<String> alternativeImagePathList;

	public void process2DImage(
		final LinkedList<CDecodedImage> cdimages,
		final boolean colorImage,
		final ProgressMonitor pm,
		final boolean setSelected,
		boolean profaceImage,
		boolean closePrevious,
		boolean reslicerSaving,
		boolean generateSeriesInstanceUidBySnapshotType,
		final boolean insertToDb)
	{
		// Maps a snapshot type to its shared series UID, or to null while only one image of that
		// type has been seen; imagesInSeries counts the images already numbered in each series.
		final HashMap<Integer, String> seriesInstanceUids = new HashMap<>();
		final HashMap<String, Integer> imagesInSeries = new HashMap<>();

		// Only a type's second image creates its UID. For example, three images of type 5 give
		// null, then a new UID, then no change. A type seen once keeps null and so gets no series
		// UID later.
		if (generateSeriesInstanceUidBySnapshotType) {
			cdimages.forEach((CDecodedImage cdimage) -> {
				Integer snapshotType = cdimage.getCImage().getIntAttrib(190, -1);
				// -1 is the default when attribute 190 is missing, so such images are never
				// grouped.
				if (snapshotType > -1) {
					cdimage.getCImage().replaceAttribute(186, ImgPrintEditor.snapshotTypeToString(snapshotType));
					if (!seriesInstanceUids.containsKey(snapshotType)) {
						seriesInstanceUids.put(snapshotType, null);
					} else if (seriesInstanceUids.get(snapshotType) == null) {
						seriesInstanceUids.put(snapshotType, DicomTools.generateUID(1));
						imagesInSeries.put(seriesInstanceUids.get(snapshotType), 0);
					}
				}
			});
		}

		// count starts at 1, so the progress note runs from 1/N to N/N.
		int count = 1;
		if (pm != null)
			pm.setMaximum(cdimages.size());
		for (CDecodedImage cdimage : cdimages) {
			if (pm != null) {
				pm.setProgress(count);
				pm.setNote((insertToDb ? ResImg3D.L_SAVE2D_INSERT_TO_DATABASE + " " : "") + count + "/" + cdimages.size());
			}
			//encode to a byte array
			byte[] arrImage = null;
			// Identity fields are zeroed and replaced by the current patient and user; the PNG
			// bytes encoded here are the payload, and their length becomes the image size.
			try {
				ImageInfo imageInfo = cdimage.getImageInfo();
				imageInfo.setImageFormat("png");
				imageInfo.setPatientID(m_CPatient.getPersonID());
				imageInfo.setUpdatedBy(m_CUser.getPersonID());
				imageInfo.setUpdatedDate(0);
				imageInfo.setUpdatedTime(0);
				imageInfo.setImageID(0);
				BufferedImage origImage = cdimage.getOrigImage();
				arrImage = ImageTools.getImageAsByteArr(origImage, "png");
				int bitDepth = ImageTools.getBitDepth(origImage);
				imageInfo.setBitDepth(bitDepth);
				imageInfo.setImageSize(arrImage.length);
			} catch(Throwable e) {
				// A failure aborts the whole batch. The remaining images are skipped, the progress
				// monitor stays open and no UI update is scheduled. Images inserted in earlier
				// iterations stay inserted.
				String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_MAKE_JPEG + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
				return;
			}
			//prepare attributes and insert the image
			try {
				CImage cimage = cdimage.getCImage();
				if(cimage.getImageInfo().getImageSubType() == 2)
				{
					ImageAttrib removeAttribute = cimage.getAttrib(106);
					if(removeAttribute != null)
						cimage.removeAttribute(removeAttribute);
				}
				//update image UID
				cimage.replaceAttribute(3, DicomTools.generateImageInstanceUID(cimage));

				//clear series UID
				if (!reslicerSaving) {
					// Outside reslicer saving, both series attributes are cleared so the snapshot
					// does not keep the volume's series; grouped snapshot types get new values
					// further down.
					cimage.replaceAttribute(194, null);
					cimage.replaceAttribute(16, null);
				}

				//update study instance UID
				String studyInstanceUID = cimage.getStringAttrib(4);
				// The image keeps its own study UID if it is a proface image, if it already has
				// one, or if no volume is loaded. Otherwise it takes the volume's UID, which is
				// first created and stored on the volume if missing, so later snapshots of that
				// volume get the same UID.
				if(profaceImage || studyInstanceUID != null && studyInstanceUID.length() != 0
					|| !m_ImageController.imageAvailable())
				{//keep the existing study instance uid
					RxLogWriter.LOG.debug("Img3DModule:process2DImage:using volume original StudyInstanceUID:" + studyInstanceUID);
				}
				else
				{//get study instance uid from the volume or generate one
					studyInstanceUID = m_ImageController.getCImage().getStringAttrib(4);

					if(studyInstanceUID == null || studyInstanceUID.length() == 0)
					{
						studyInstanceUID = DicomTools.generateUID(0);
						m_ImageController.getCImage().replaceAttribute(4, studyInstanceUID);
						RxLogWriter.LOG.debug("Img3DModule:process2DImage:adding StudyInstanceUID to volume:" + studyInstanceUID);
					}

					cimage.replaceAttribute(4, studyInstanceUID);
				}

				//update width & height
				cimage.replaceAttribute(600, cdimage.getOrigImage().getWidth());
				cimage.replaceAttribute(601, cdimage.getOrigImage().getHeight());
				//update slicetype
				cimage.replaceAttribute(102, 3);
				//update 3D slice number
				cimage.replaceAttribute(103, 0);
				cimage.replaceAttribute(103, 0d);
				//remove calibration from the snapshot
				ImageAttrib scale = cimage.getAttrib(20);
				if(scale != null)
				{
					cimage.removeAttribute(scale);
					RxLogWriter.LOG.debug("removing calib attr from 2d snapshot");
				}
				// Worklist data comes from the module's worklist entry first. Otherwise it comes
				// from the loaded volume for non-proface images, or from the current surface scan
				// for proface images; if none applies, none is added.
				if(m_WorklistEntry != null)
					PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
				else if(!profaceImage)
				{
					if (m_ImageController.getCImage() != null) {
						PMDcmTools.copyWorklistInfo(m_ImageController.getCImage(), cimage);
					}
				}
				else if(m_SurfaceController.getCurrentScan() != null)
					PMDcmTools.copyWorklistInfo(m_SurfaceController.getCurrentScan(), cimage);

				PMDcmTools.addWorkstationInfo(cimage);
				//gradient level and window attrs
				if(!colorImage)
				{
					//check if there is levels attributes already in image
					if(cimage.getAttrib(181) != null)
						RxLogWriter.LOG.debug("Img3DModule:process2DImage:already has levels attrs");
					//check if there is a levels operation in image
					boolean haslevelsop = false;
					// Existing levels attributes are overwritten anyway; an existing operation
					// with code 2 only prevents a second one from being added.
					if(cimage.getImageOps() != null)
					{
						for(CImageOp op : cimage.getImageOps())
						{
							if(op.getOperationCode() == 2)
								haslevelsop = true;
						}
					}
					if(haslevelsop)
						RxLogWriter.LOG.debug("Img3DModule:process2DImage:already has levels op");
					//figure out levels
					cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
					cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();
					if(cdimage.m_WindowCenter < Integer.parseInt("-1000"))
						cdimage.m_WindowCenter = Integer.parseInt("-1000");
					if(cdimage.m_WindowWidth < 1)
						cdimage.m_WindowWidth = 1;

					cimage.replaceAttribute(181, cdimage.m_WindowCenter);
					cimage.replaceAttribute(180, cdimage.m_WindowWidth);
					//generate operation if there was none
					if(!haslevelsop)
					{
						CImageOp cimageOp = new CImageOp(2);
						cimageOp.setGamma(m_ImageController.getGammaValue());
						int level = m_ImageController.getLevelValue();
						int window = m_ImageController.getWindowValue();
						// The range spans half the UI window on each side of the UI level, clamped
						// to 1..4095. For example, level 100 with window 400 gives -100..300,
						// stored as 1..300.
						int minval = level - window / 2;
						int maxval = level + window / 2;
						if(minval < 1)
							minval = 1;
						if(maxval > 4095)
							maxval = 4095;
						cimageOp.setMinVal(minval);
						cimageOp.setMaxVal(maxval);
						cimage.addImageOp(cimageOp);
					}
				}
				else
				{
					//remove window & level attrs
					LinkedList<ImageAttrib> remove = new LinkedList<>();

					// Matches are collected first and removed afterwards, because removing during
					// the for-each would break the LinkedList iterator.
					for(ImageAttrib a : cimage.getAttributes())
					{
						if(a.getAttribType() == 181
								|| a.getAttribType() == 180)
						{
							remove.add(a);
						}
					}

					cimage.getAttributes().removeAll(remove);
				}

				boolean returnData = false;
				//insert to database
				if (pm != null && !reslicerSaving)
					pm.setNote(ResImg3D.L_SAVE2D_INSERT_TO_DATABASE + " " + count + "/" + cdimages.size());

				ArrayList<SyncObject> dbClasses = SynchronizationMarshallingTools.marshallObject(cimage);
				for (SyncObject so : dbClasses) {
					so.setPrimaryKey(0);
					so.setHistoryID(0);
					so.setLocalChangeID(0);
					so.setMasterChangeID(0);
					so.setOriginalLocalID(0);
				}
				// Grouped images get the series UID in both series attributes and a 0-based
				// position in attribute 193, so the third image of a type is numbered 2.
				int snapshotType = cimage.getIntAttrib(190, -1);
				String seriesInstanceUid = seriesInstanceUids.get(snapshotType);
				if (seriesInstanceUid != null) {
					cimage.replaceAttribute(16, seriesInstanceUid);
					Integer images_in_series = imagesInSeries.get(seriesInstanceUid);

					cdimage.getCImage().replaceAttribute(193, images_in_series.intValue());
					images_in_series++;

					imagesInSeries.put(seriesInstanceUid, images_in_series);

					cimage.replaceAttribute(194, seriesInstanceUid);
				}

				// With insertToDb false the attributes are still rewritten in memory, but nothing
				// is stored and no UI update is scheduled below.
				if(insertToDb)
				{
					//update cdimage with inserted data

					CImage savedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, null, cimage, arrImage, m_ClientWorkstation.getDeviceID(), returnData, false);
					// Copies the stored result back into the caller's CImage, so the decoded
					// images passed to the imaging module carry the saved contents.
					cdimage.getCImage().updateContents(savedImage);
				}
			} catch (Throwable e) {
				RxLogWriter.LOG.catching(e);
				String msg = ResImg3D.MSG_SAVE2D_FAILED_TO_SAVE_IMAGE + "\n" + e;
				RxLogWriter.LOG.info(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_SAVE_2D, JOptionPane.ERROR_MESSAGE);
				return;
			}
			//update view
			if (m_ImagingServices != null)
				cdimage.regenerateImage();
			count++;
		}
		if (pm != null)
			pm.close();

		if (insertToDb) {
			// Runs on the Swing event thread. m_ImagingServices must be an XRayModule or the cast
			// throws. Reslicer saves always make the batch the selected stack; other saves select
			// it only when setSelected is true, and otherwise insert it, honouring closePrevious.
			Runnable invokeLaterCode = () -> {
				if (reslicerSaving && m_ImagingServices != null) {
					// add the image as new image to stack
					((XRayModule) m_ImagingServices).setSelectedWithCDImageStack(cdimages);
				} else {
					// add image to module as new image and if setSelected then set
					// active
					if (m_ImagingServices != null && !reslicerSaving) {
						if (setSelected)
							((XRayModule) m_ImagingServices).setSelectedWithCDImageStack(cdimages);
						else
							((XRayModule) m_ImagingServices).insertCDImages(cdimages, closePrevious);
					}
				}
				if (m_ImagingServices != null)
					m_ImagingServices.notifyImageLoadListeners();
			};
			SwingUtilities.invokeLater(invokeLaterCode);
		}
	}

	protected LinkedList<String> onExportImage(final boolean bDDXCloud, final boolean useDefaults)
	{
		// Exports with no path or name, every flag false and binning 1.
		return onExportImage(bDDXCloud, useDefaults, null, null, false,false,false,false, false, 1);
	}

	protected void onExportImageSTL()
	{
		//check that the user has permission to save these images
		if(m_PermissionService.authorizedForExport() == null) {
			// A null result from the permission service means the user may not export, so no
			// dialog is opened.
			return;
		}

		// The dialog gets the image controller, the renderer, the base proxy and this
		// workstation's device ID.
		PlanElementSTLExporter.Dialog exporterDlg = new PlanElementSTLExporter.Dialog(this, m_ImageController, m_RendererPanel,
		                                                                              m_BaseProxy, m_ClientWorkstation.getDeviceID());
		exporterDlg.setVisible(true);
	}

	/**
	 * @return the alternative image path list
	 */
	public LinkedList<String> onExportImage(final boolean bDDXCloud, final boolean use_defaults,
			final String path_in, final String name_in,
			final boolean multiframe_in, final boolean include_pro, final boolean pro_format,
			final boolean include_fitted, final boolean skip_volume,
			final int binning_in)
	{
		alternativeImagePathList = new LinkedList<>();
		//check that the user has permission to save these images
		if(m_PermissionService.authorizedForExport() == null) {
			// Without export permission the empty list is returned and no export starts.
			return alternativeImagePathList;
		}
		getCurrentUI().setDefaultEditState();

		boolean surface_tab = false;
		// Card "S" selects the surface export, which is called directly through
		// exportSurfaceImage; every other card starts the threaded 3D export.
		if(m_MainCardLayout.getCurrentCard().equals("S"))
			surface_tab = true;

		if (surface_tab)
		{
			boolean bRet = exportSurfaceImage(bDDXCloud, use_defaults, path_in, name_in, multiframe_in, include_pro, pro_format, include_fitted, skip_volume, binning_in);

			if (bDDXCloud) {
				// A failed surface export returns without adding the marker.
				if (bRet == false)
					return alternativeImagePathList;
				String dummy = "DDXExport_Dummy";
				alternativeImagePathList.add(dummy);
			}
		}
		else
		{
			final boolean useCloud = bDDXCloud;
			String cloudFileName = "";
			String cloudFolder = "";

			if (useCloud)
			{
				CImage cimage = null;

				try {
					cimage = m_ImageController.getCImage();
				}
				catch(Exception e) {
					RxLogWriter.LOG.error("Img3DModule:onExportImage() - Failed to get CImage of 3D volume", e);
				}

				// For DDX, the output goes to the DDX service's export folder. It is named after
				// the volume's attribute 3, the image UID slot written in process2DImage, and
				// falls back to "3Dvolume".
				cloudFolder = m_DDXServices.getExportFolderName();

				LinkedList<ImageAttrib> attribs = cimage.getAttributes();
				cloudFileName = "3Dvolume";

				int nAttribLen = attribs.size();
				ImageAttrib imgAtt;
				for (int j = 0; j < nAttribLen; j++) {
					imgAtt = attribs.get(j);
					if (imgAtt.getAttribType() == 3) {
						cloudFileName = imgAtt.getStringValue();
						break;
					}
				}
			}

			final String cloud_path_in = cloudFolder;
			// For example, a UID value of "1.2.3" gives "3D_1.2.3", and the thread registers the
			// folder, a file separator and "3D_1.2.3.dcm" with the DDX service.
			if (bDDXCloud)
				cloudFileName = "3D_" + cloudFileName;
			final String cloud_name_in = cloudFileName;

			// Named with the current date and time; starting it lets the method return before
			// export3DCase finishes.
			export_progressthread =
					new Thread("Export3DThread " + RxTimeTools.getDateTimeString()) {
						public void run()
						{
							// Non-DDX exports pass the caller's path, name and flags straight to
							// export3DCase. DDX exports ignore them and force multiframe output
							// with pro and fitted data and the volume included.
							if (useCloud)
							{
								// Set from bDDXCloud, so it is always true on this branch.
								boolean use_defaults = bDDXCloud;
								boolean include_pro = true;
								boolean pro_format = false;
								boolean include_fitted = true;
								boolean skip_volume = false;
								boolean multiframe = true;
								// Setting 10 is clamped to 1..3, so a stored 0 becomes 1 and a
								// stored 5 becomes 3.
								int binning = Img3DModule.this.m_SettingsDelegator.getIntVal(10);
								if (binning < 1)
									binning = 1;
								else if (binning > 3)
									binning = 3;

								String filePathName = cloud_path_in + FileTools.getFileSeparator() + cloud_name_in + ".dcm";
								m_DDXServices.setExportFileName(filePathName);

								LinkedList<String> imgList = Img3DModule.this.export3DCase(
										use_defaults,
										cloud_path_in, cloud_name_in,
										multiframe, include_pro, pro_format, include_fitted, skip_volume,
										binning, true, false, false, 0, "en", false, false);

								ImageInfo[] imageInfos = null;
								LinkedList<ImageAttrib>[] imageAttribs = null;
								ImageInfo imgInfo = null;

								// DDX info is built from the live volume's ImageInfo and
								// attributes only when export3DCase returned at least one path;
								// otherwise both arrays stay null and createDDXInfo is skipped.
								if (imgList != null && imgList.size() >= 1)
								{
									CImage cimage = null;
									cimage = m_ImageController.getCImage();
									imgInfo = cimage.getImageInfo();
									int numImages = 1;
									imageInfos = new ImageInfo[numImages];
									imageInfos[0] = imgInfo;
									imageAttribs = (LinkedList<ImageAttrib>[]) new LinkedList[numImages];

									LinkedList<ImageAttrib> attribs = cimage.getAttributes();
									imageAttribs[0] = attribs;
								}

								if (m_DDXViewController != null && (imageInfos != null || imageAttribs != null))
									createDDXInfo(imgInfo, imageAttribs);
							}
							else
								Img3DModule.this.export3DCase(use_defaults, path_in, name_in, multiframe_in, include_pro, pro_format, include_fitted, skip_volume, binning_in,
										false, false, false, 0, "en", false, false);
						}
					};
			export_progressthread.start();
		}

		if (bDDXCloud) {
			// marker entry for the DDX export
			String dummy = "DDXExport_Dummy";
			alternativeImagePathList.add(dummy);
		}

		return alternativeImagePathList;
	}

	/**
	 * Export a 4D dicom file
	 */
	public LinkedList<String> onExport4D(final String path_in, final String name_in,
	                                     final boolean includeViewer, final int platformTypeForViewer,
	                                     final String viewerLanguage, final boolean skipViewerLauncher,
	                                     final boolean includePOICoordinates)
	{
		// Uses the same permission rule as onExportImage; the returned list is always empty,
		// because only the thread does the work.
		alternativeImagePathList = new LinkedList<>();

		//check that the user has permission to save these images
		if(m_PermissionService.authorizedForExport() == null) {
			return alternativeImagePathList;
		}
		getCurrentUI().setDefaultEditState();

		export_progressthread =
				new Thread("Export3DThread " + RxTimeTools.getDateTimeString()) {
					public void run() {
						// Fixed flags: defaults on, multiframe and fitted data on, pro data off,
						// binning 1. The viewer and POI options come from the caller.
						export3DCase(true, path_in, name_in, true, false, false, true, false, 1, false, true, includeViewer, platformTypeForViewer, viewerLanguage, skipViewerLauncher, includePOICoordinates);
					}
				};
		export_progressthread.start();
		return alternativeImagePathList;
	}
}
