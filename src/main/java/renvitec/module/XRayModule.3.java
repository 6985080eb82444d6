/*
 * Acts as the imaging module panel: it keeps the current patient's image context in m_ImgContext,
 * one overview panel and a list of image frames, and opens images in those frames when other parts
 * of the application ask. Images come from the imaging proxy through an ImgLoader, go into the
 * overview via setOverviewImages and into frames via addImageToFrame, and then selectionChanged
 * runs; on request the application switches to this module. Load listeners belong to each
 * instance, but capture listeners sit in one static list, so capture notices and cancel checks
 * reach listeners registered on any instance. Several methods create m_ImgContext lazily from
 * m_CPatient, so they only open images once a patient is set, and every Swing cursor change is
 * mirrored on the JavaFX scene.
 */
package renvitec.module;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.archive.ArchiveTools;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.types.IImgLoaderListener;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxPanel;
import romexis_client_dr.ui.DentalRecord;
import renvitec.capture.DidapiTools;
import renvitec.capture.RxPmiiApi;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.MainImageFrame;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ReslicerSliceComparator;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.melmetra.ImageParam;
import solmetra.types.CPatient;

import romexisdidapiw.DidapiWrapper;

/**
 * This class is the main GUI module for the Patient data and the imaging.
 * This module contains:
 * <ul>
 * <li>Exactly one OverviewPanel</li>
 * <li>Several ImageFrames</li>
 * <li>and the toolbar with all its Buttons</li></ul>
 * 
 */
public class XRayModule extends RxPanel
implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener, 
IPersistenceListener, ISecondOpinionSynchronizer {
	/**
	 * Proxy used to load the image list, fetch full-sized images and add images or stacks to the
	 * context.
	 */
	protected IImagingProxy m_ImagingProxy;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;

	/** This is the list of all listeners that will be notified whenever the list of images is loaded. */
	private final LinkedList<IImageLoadListener> m_ImgLoadListeners = new LinkedList<IImageLoadListener>();
	/** This is the list of all listeners that will be notified whenever an image is aquired. */
	private static final LinkedList<IImageCaptureListener> m_ImgCaptureListeners = new LinkedList<IImageCaptureListener>();

	/**
	 * Current patient; when null, the refresh and view methods return early or skip opening
	 * images.
	 */
	protected CPatient m_CPatient;
	/**
	 * Image list of the current patient; a loader result is stored here only if its patient ID
	 * still matches m_CPatient, and the view methods create an empty ImgLoader here when none
	 * exists yet.
	 */
	protected ImgLoader m_ImgContext;
	/**
	 * When null, isDidapiAvailable reports false; applyImageReprocessing calls it directly, so it
	 * has to be set before that method runs.
	 */
	public static DidapiWrapper m_DidapiWrapper = null;
	protected AbstractButton m_ButtonShowOverview;
	protected JPanel m_ToolBarPanel;
	protected JPanel m_UpperPanel;
	protected ImgOverviewPanel2 m_OverviewPanel;
	/**
	 * Frames that share the height left below the overview; expandCollapseOverview divides by
	 * their count, so the list must not be empty when it runs.
	 */
	protected LinkedList<MainImageFrame> m_ImageFrames;
	public IDentalRecordServices m_DentalRecordServices;

	/**
	 * Orders every non-resliced stack in setSelectedWithCDImageStack; one instance is reused for
	 * all calls.
	 */
	private SmartPanLayerComparator smartPanComparator = new SmartPanLayerComparator();

	private RxPmiiApi pmiiApi;

	/**
	 * Its height is the space at the top that expandCollapseOverview keeps free above the
	 * overview.
	 */
	JPanel m_ToolBarBuffer;

	volatile Cursor m_LastCursor = null;
	volatile Cursor m_ImageAreaCursor = null;
	/**
	 * Type of the cursor last pushed to the JavaFX scene; it starts at 0, the same as
	 * Cursor.DEFAULT_CURSOR and the value used for a null cursor, so such a cursor is not
	 * forwarded until another type has been set.
	 */
	volatile int m_LastSetCursor = 0;
	private volatile boolean m_PreparingImage;
	private volatile int m_PrepareMax;
	private volatile int m_PrepareCount;
	JPanel m_ControlPanel;
	/**
	 * m_ImageAdjustmentDlg, when not null, makes expandCollapseOverview reserve
	 * ImageAdjustment.m_PanelWidth instead of 264 pixels of width beside the overview and frames.
	 */
	int m_ImageAdjustmentDlgParentIndex;
	ImageAdjustment m_ImageAdjustmentDlg;

	@Override
	public void setImageAreaCursor(Cursor cursor) {
		// Only stored; the volatile fields make the value visible to threads other than the one
		// that sets it.
		m_ImageAreaCursor = cursor;
	}

	@Override
	public void setCursor(Cursor cursor) {
		// Remembered before it is applied, so m_LastCursor holds the requested cursor even when
		// the scene update is skipped.
		m_LastCursor = cursor;
		super.setCursor(cursor);
		setAppCursor(cursor);
	}

	/**
	 * Mirrors the given Swing cursor on the JavaFX scene of the application, unless that cursor type is already set.
	 */
	private void setAppCursor(Cursor cursor) {
		// Comparing cursor types rather than objects skips the scene update when another cursor of
		// the same kind is set again.
		int type = cursor != null ? cursor.getType() : 0;
		if (type == m_LastSetCursor) {
			return;
		}
		// Needs the application's primary stage and its scene to exist.
		m_App.getPrimaryStage().getScene().setCursor(FxTools.mapSwingCursorToFxCursor(cursor));
		m_LastSetCursor = type;
	}

	/**
	 * Reports false while pmiiApi has not been set.
	 */
	private boolean isProScanner2StudySupported() {
		if (pmiiApi != null) {
			return pmiiApi.isProScanner2StudySupported();
		}
		return false;
	}

	/** 
	 * This method changes the appearance of the overview panel. It enlarges the overview panel to completely hide all
	 * image frames etc. or shrinks it back to its default height, so that the image frames are visible.
	 */
	@Override
	public void expandCollapseOverview() {
		RxLogWriter.LOG.debug("##########################XRayModule:expandCollapseOverview");

		//Get the current actual dimensions of the panel as a rectangle which has x y width height
		Rectangle bounds = new Rectangle(m_OverviewPanel.getBounds());
		//Depending on the overview's minimum height decide whether we make the panel expand or collapse.
		int hom = m_OverviewPanel.getMinimumSize().height;
		// The shift of 9999 overshoots on purpose and the clamps below cut it back: with height
		// 300, minimum 200, panel height 900 and buffer 40, ydiff is -9999, height drops to -9699
		// and the 245 floor brings it to 245 (collapse); with height 245 and minimum 245 it grows,
		// y is clamped to 40 and height to 860 (expand).
		int ydiff = bounds.height > hom ? -9999 : 9999;

		//Basically just do not change width. Change the height by ycoord, which will cause the actual height to readjust
		bounds.y -= ydiff;
		bounds.height += ydiff;
		
		int top_buffer = 0;
		top_buffer = m_ToolBarBuffer.getHeight();
		
		// The overview may not start above the toolbar buffer.
		if (bounds.y < top_buffer) {
			bounds.y = top_buffer;
		}
		// Nor may it be taller than the panel minus the buffer.
		if (bounds.height > getHeight() - top_buffer) {
			bounds.height = getHeight() - top_buffer;
		}
		// Collapsing never goes below 245 pixels; y moves up by the same amount so the bottom edge
		// stays put.
		if (bounds.height < 245) {
			int diff = 245 - bounds.height;
			bounds.height += diff;
			bounds.y -= diff;
		}

		//set the preferred size for the new expanded state
		Dimension size = getSize();
		// The frames share whatever height is left below the buffer.
		size.height -= top_buffer;
		int adjustmentw = 264;
		if(m_ImageAdjustmentDlg != null) {
			adjustmentw = ImageAdjustment.m_PanelWidth;
		}
		
		m_OverviewPanel.setPreferredSize(new Dimension(size.width - adjustmentw, bounds.height));
		// Integer division: 860 minus 245 is 615, and two frames get 307 pixels each, so the odd
		// pixel is dropped.
		Dimension frameSize = new Dimension( size.width - adjustmentw, ((size.height - bounds.height) / m_ImageFrames.size()) );
		m_ImageFrames.forEach(f -> f.getMainPanel().setPreferredSize(frameSize) );
		m_UpperPanel.revalidate();
		m_OverviewPanel.revalidate();
		m_OverviewPanel.resize();

		// The resulting height is stored on the overview panel itself.
		m_OverviewPanel.m_StoredHeight = bounds.height;
	}

	/**
	 * This method notifies all listeners that the loading of the image list is finished and the listeners might now
	 * start working with the module.
	 */
	@Override
	public void notifyImageLoadListeners() {
		// Without a loaded context no listener is notified.
		if (m_ImgContext != null)
			notifyImageLoadListeners(m_ImgContext);
	}

	/**
	 * This method notifies all listeners that the loading of the image list is finished and the listeners might now
	 * start working with the module.
	 * @param context the ImgContext of the finished loading process
	 */
	public void notifyImageLoadListeners(ImgContext context) {
		// Notifying from a copy lets a listener register or remove listeners during its callback
		// without disturbing the loop.
		LinkedList<IImageLoadListener> notifyList = new LinkedList<IImageLoadListener>(m_ImgLoadListeners);
		for (IImageLoadListener listener : notifyList) {
			listener.imagesLoaded(context);
		}
	}

	/**
	 * Returns true as soon as any capture listener on any instance reports a cancel, and false
	 * when none are registered.
	 */
	public static boolean hasCancelBeenRequested() {
		for (IImageCaptureListener listener : m_ImgCaptureListeners) {
			if (listener.hasCancelBeenRequested()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method notifies all listeners that an image is aquired.
	 * @param progress - the current aquisiton progress
	 */
	public static void notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress progress) {
		// Listeners are called in the order they were registered, straight from the shared static
		// list.
		for (IImageCaptureListener listener : m_ImgCaptureListeners) {
			listener.captureProgress(progress);
		}
	}

	/**
	 * This method notifies all listeners that an image is aquired.
	 * @param progress - the current aquisiton progress
	 * @param msg - option message
	 */
	public static void notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress progress, String msg) {
		for (IImageCaptureListener listener : m_ImgCaptureListeners) {
			listener.captureProgress(progress, msg);
		}
	}

	/**
	 * This method notifies all listeners that all requested images are aquired.
	 * @param imagesCaptured - the list of the aquired images
	 */
	public static void notifyImageCaptureListeners(LinkedList<CImage> imagesCaptured) {
		for (IImageCaptureListener listener : m_ImgCaptureListeners) {
			listener.captureCompleted(imagesCaptured);
		}
	}

	/**
	 * This method returns, if image capturing is enabled, the DIDAPI wrapper is loaded and a functional
	 * ImageCapturing can be done.
	 * @return - true, if the DIDAPI is available, false, if not.
	 */
	@Override
	public boolean isDidapiAvailable() {
		// Capture counts as enabled only when local setting 34 equals 1, and it is turned off
		// again for XRayViewerModule instances and when no wrapper is loaded.
		boolean captureEnabled = (CLocalSettings.getIntVal(34) == 1);
		if (this instanceof XRayViewerModule) {
			captureEnabled = false;
		}
		if (m_DidapiWrapper == null) {
			captureEnabled = false;
		}
		return captureEnabled;
	}

	@Override
	public int applyImageReprocessing(String rawfilename, String processedfilename, short format) {
		// A return of 1 counts as success; any other code is logged and handed back to the caller
		// unchanged.
		int ret = m_DidapiWrapper.ReprocessImage(rawfilename, processedfilename, format);
		if (ret != 1) {
			RxLogWriter.LOG.info("Image reprocessing for file " + rawfilename + " failed with errorcode: " + ret);
		}
		return ret;
	}

	@Override
	public LinkedList<ImageParam> getParamsFromDidapi() {
		return DidapiTools.getParamsFromDidapi(m_DidapiWrapper);
	}

	@Override
	public void registerImageLoadListener(IImageLoadListener listener) {
		// Duplicates are allowed, so a listener added twice is notified twice, and one remove
		// drops only its first entry.
		m_ImgLoadListeners.add(listener);
	}

	@Override
	public void removeImageLoadListener(IImageLoadListener listener) {
		m_ImgLoadListeners.remove(listener);
	}

	/**
	 * This method adds a new image capture listener. The listener will be notified, whenever the DIDAPI captures a 
	 * new image.
	 * @param listener - the image capture listener
	 */
	public void registerImageCaptureListener(IImageCaptureListener listener) {
		// The list is static, so the listener is shared by all instances of this module.
		m_ImgCaptureListeners.add(listener);
	}

	/**
	 * This method removes an existing image capture listener from the notify list.
	 * @param listener - the image capture listener
	 */
	public void removeImageCaptureListener(IImageCaptureListener listener) {
		m_ImgCaptureListeners.remove(listener);
	}

	@Override
	public void refreshImageListAndChangeModule() {
		// The image list is reloaded without flushing, then this module is selected with force
		// set.
		refreshImageList(false);
		boolean force = true;
		m_App.selectModule(this, force);
	}

	@Override
	public void refreshImageList(boolean flushOldImageList) {
		boolean refresh = true;
		// The patient's cached list is cleared only on request and only when a patient is set;
		// startImageLoader runs either way.
		if (flushOldImageList && m_CPatient != null) {
			m_CPatient.setImageList(null);
		}
		startImageLoader(true);
	}

	@Override
	public void refreshImageListInCurrentThread(boolean resetImageFrame, boolean hideToolbar) {
		boolean refresh = true;  
		// The toolbar stays hidden during loading; refreshImages makes it visible again on every
		// path, including failure and patient change.
		if(hideToolbar)	
			m_ToolBarPanel.setVisible(false);
		boolean bRefresh = true;
		if(m_CPatient == null) {
			//No current patient
			return;
		}
		// Unlike refreshImageList, the cached list is always cleared here before the load.
		m_CPatient.setImageList(null);
		ImageLoaderSimpleClass loader = new ImageLoaderSimpleClass(m_CPatient, true, resetImageFrame);
		// Runs the load synchronously in the calling thread.
		loader.refreshImages();
	}

	/**
	 * Loads one patient's images through a fresh ImgLoader and puts them on screen only if that
	 * patient is still current when loading ends.
	 */
	private class ImageLoaderSimpleClass implements IImgLoaderListener {
		private ImgLoader m_ImgLoader;
		private boolean m_Refresh; 
		private boolean m_ResetImageFrame; 
		public ImageLoaderSimpleClass(CPatient cpatient, boolean refresh, boolean resetImageFrame) {
			m_ImgLoader = new ImgLoader(cpatient);
			// initLoading is called once in the constructor, before refreshImages calls
			// loadImages.
			m_ImgLoader.initLoading();
			m_Refresh = refresh;
			m_ResetImageFrame = resetImageFrame; 
		}
		@Override
		public void setNumImages(int nImg) {}
		@Override
		public void setNumImagesLoaded(int nLoaded) {}
		public void refreshImages() {
			// The patient ID is taken before loading so the result can be compared with whichever
			// patient is current afterwards.
			int nPatientID = m_ImgLoader.getPatientID();
			try {
				m_ImgLoader.loadImages(m_ImagingProxy, this, m_Refresh);
			}
			catch(Throwable ex) {
				// When loading fails, the loader still becomes the context if the patient is
				// unchanged, but the overview is not refilled and no load listener is notified;
				// the error is logged and shown in a dialog.
				if ((m_CPatient!=null)&&(nPatientID==m_CPatient.getPersonID()))
					m_ImgContext = m_ImgLoader;
				Frame frame = m_MainFrame;
				RxLogWriter.LOG.error(ex);
				m_ToolBarPanel.setVisible(true);
				JOptionPane.showMessageDialog(frame, ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}
			// On success the context, evaluations, overview and toolbar are updated first and the
			// load listeners are notified last.
			if ((m_CPatient!=null)&&(nPatientID==m_CPatient.getPersonID())) {
				m_ImgContext = m_ImgLoader;
				setImageEvaluations();
				setOverviewImages(m_ResetImageFrame); 
				m_ToolBarPanel.setVisible(true);
				notifyImageLoadListeners(m_ImgLoader);
			}
			else {
				//Patient has changed before images could be loaded.
				//Discard them.
				m_ToolBarPanel.setVisible(true);
			}
		}
	}

	
	@Override
	public int[] getDisablingPermissionCodes() {
		// Always returns one fixed code, 164.
		return new int[]{164};
	}
	

	@Override
	public boolean getFullSizedImage(CDecodedImage cdimage) {
		// The overview is repainted right after the fetch, whatever result it returned.
		boolean ret = ImgLoader.getFullSizedImage(cdimage, m_ImagingProxy, m_MainFrame);
		m_OverviewPanel.repaint();
		// If this CPatient is open in DR, repaint it's overview panel (if it has one)
		// to show the newly added image, if feature 125 is not licensed.
		if (m_DentalRecordServices != null) {
			// The dental record overview is repainted only when feature 125 is not licensed and a
			// dental record is open; an ImgOverviewPanel has m_Resize set before it repaints.
			if (!m_App.isFeatureLicensed(125)) {
				DentalRecord dr = (DentalRecord) m_DentalRecordServices.getDentalRecord();
				if (dr != null) {
					Object ov = dr.getDRImaginServices().getOverview();
					if (ov instanceof ImgOverviewPanel ) {
						ImgOverviewPanel droverview = (ImgOverviewPanel) ov;
						if (droverview != null) {
							droverview.m_Resize = true;
							droverview.repaint();
						}	
					}
					if (ov instanceof ImgOverviewPanel2 ) {
						ImgOverviewPanel2 droverview = (ImgOverviewPanel2) ov;
						if (droverview != null) {
							droverview.repaint();
						}	
					}
				}
			}
		}
		return ret;
	}

	@Override
	public void addImageToView(int imageId, boolean closeOthers) {
		// An empty context is created for the current patient, so findImage can then search it.
		if (m_ImgContext == null && m_CPatient != null) {
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		if (m_ImgContext != null) {
			CDecodedImage existingImage = m_ImgContext.findImage(imageId);
			// An unknown image ID is ignored and no frame is closed.
			if (existingImage != null) {
				if(closeOthers) {
					m_ImageFrames.forEach(f -> f.closeAll());
				}
				// An archived image is not opened; the user is asked to retrieve it instead, and
				// selectionChanged is not called on that path.
				if (existingImage.isArchived()) {
					askForImageRetrieval(existingImage, true);
				}
				else {
					addImageToFrame(existingImage);
					selectionChanged();
				}
			}
		}
	}

	@Override
	public void addImageToView(String smartpanUID, boolean closeOthers) {
		if (m_ImgContext == null && m_CPatient != null) {
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		if (m_ImgContext != null) {
			// When no stack matches the UID, nothing is closed and only a debug line is logged.
			ArrayList<CDecodedImage> stack = m_ImgContext.findSmartpanStack(smartpanUID);
			if (stack != null) {
				if(closeOthers) {
					m_ImageFrames.forEach(f -> f.closeAll());
				}
				addImageToFrame(stack);
				selectionChanged();
			}
			else{
				RxLogWriter.LOG.debug("Could not find stack for uid : " + smartpanUID);
			}
		}
	}


	/** 
	 * This method queries whether the given image is currently open in one of the ImageFrames
	 * @param cdimage - the CDImage to be searched
	 * @return - true, if it is open, false if not
	 */
	@Override
	public boolean isImageOpen(CDecodedImage cdimage) {
		boolean isOpen = false;
		// All frames are checked with no early exit; the result is true if any frame has the image
		// open.
		for (MainImageFrame imageFrame : m_ImageFrames) {
			if (imageFrame.isImageOpen(cdimage, null)) {
				isOpen = true;
			}
		}
		return isOpen;
	}

	@Override
	public void setSelectedWithImage(CDecodedImage cdimage) {
		//Selecting an image also changes to this module
		setSelectedWithImage(cdimage, true);
	}

	@Override
	public void setSelectedWithImage(CDecodedImage cdimage, boolean changemodule) {
		//Ensure image is from open context 
		if (m_ImgContext == null && m_CPatient != null) {
			m_ImgContext = new ImgLoader(m_CPatient);
		}

		// cdimage must not be null, since its CImage is read at once.
		CImage cimage = cdimage.getCImage();
		if (cimage.isArchived()) {
			boolean selectIn2dModule = true;
			// If retrieval does not start, changemodule is cleared so the module is not switched,
			// yet selectionChanged still runs below.
			boolean startedRetrieving = askForImageRetrieval(cdimage, true);
			if(!startedRetrieving) {
				changemodule = false;
			}
		}
		else {
			// With neither a context nor a patient nothing is opened, although the module may
			// still be switched.
			if(m_ImgContext != null) {
				//Add image to overview, if it is not already there
				CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID());
				// A new image is added to the context, sorted and shown with
				// setOverviewImages(true), while setSelectedWithCDImages passes false.
				if (existingImage == null) {
					m_ImgContext.addImage(cdimage, m_App.getImagingProxy());
					m_ImgContext.sortData();
					setOverviewImages(true);
				}
				// All frames are closed, so the image is opened alone.
				m_ImageFrames.forEach(f -> f.closeAll());
				addImageToFrame(cdimage);
			}
		}
		if(changemodule) {
			boolean force = true;
			m_App.selectModule(this, force);
		}
		selectionChanged();
	}

	@Override
	public void setBrowserMode(int mode) {
		m_OverviewPanel.setBrowserMode(mode);
	}

	/** setSelectedWithCDImages
	 * This method selects a list of images. All currently open images are closed and the given list of images,
	 * without the archived ones, is opened in the selected image frame. The XRayModule is brought into foreground
	 * after this method finished.
	 * @param cdimages - the selected list of images
	 */
	@Override
	public void setSelectedWithCDImages(LinkedList<CDecodedImage> cdimages) {
		// A null list still brings this module to the front.
		if (cdimages == null) {
			//nothing to do
			boolean force = true;
			m_App.selectModule(this, force);
			return;
		}

		// Archived images are dropped silently and the rest are opened.
		LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
		m_ImageFrames.forEach(f -> f.closeAll());
		prepareImageView();
		for (CDecodedImage cdimage: validImages) {
			//Ensure image is from open context 
			if (m_ImgContext == null && m_CPatient != null) {
				m_ImgContext = new ImgLoader(m_CPatient);
			}

			if(m_ImgContext != null) {
				//Add image to overview, if it is not already there
				CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID());
				if (existingImage == null) {
					m_ImgContext.addImage(cdimage, m_App.getImagingProxy());
					m_ImgContext.sortData();
					setOverviewImages(false);
				}
				// Only images whose full-sized fetch returns true are added, all to the selected
				// frame; each fetch also repaints the overview.
				if(getFullSizedImage(cdimage)) {
					getSelectedMainFrame().addImageToFrame(cdimage);
				}
			}
		}
		boolean force = true;
		m_App.selectModule(this, force);
		selectionChanged();
		
		// Runs after the current Swing event: the view is prepared again and the show-overview
		// button is selected and its handler is called as if it had been clicked.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	}

	/** 
	 * This method selects a list of images that can be stacked with the given stacked images and opens it in a
	 * Smartpan-image.
	 * @param cdimages_in - the list of images to be stacked
	 */
	public void setSelectedWithCDImageStack(LinkedList<CDecodedImage> cdimages_in) {
		boolean force = true;
		// A null or empty list only selects this module.
		if ((cdimages_in == null)||(cdimages_in.isEmpty())) {
			//nothing to do
			m_App.selectModule(this, force);
			return;
		}
		//close all open stacks
		m_ImageFrames.forEach(f -> f.closeAll());

		LinkedList<LinkedList<CDecodedImage>> stacks = new LinkedList<LinkedList<CDecodedImage>>();
		HashMap<String, LinkedList<CDecodedImage>> series = new HashMap<String, LinkedList<CDecodedImage>>(); 
		
		//Group the images by the first series attribute that is set
		for (CDecodedImage cdi : cdimages_in) {
			String seriesAttr = cdi.getCImage().getStringAttrib(171);
			if(seriesAttr == null) {
				seriesAttr = cdi.getCImage().getStringAttrib(194);
			}
			if(seriesAttr == null) {
				seriesAttr = cdi.getCImage().getStringAttrib(16);
			}
			if(seriesAttr == null) {
				seriesAttr = cdi.getCImage().getStringAttrib(3);
			}
			if(seriesAttr != null) {
				if(!series.containsKey(seriesAttr)) {
					series.put(seriesAttr, new LinkedList<CDecodedImage>());
				}
				series.get(seriesAttr).add(cdi);
			}
		}
		// Only when no image has any of these attributes does the whole input form a single stack.
		if(series.isEmpty()) {
			stacks.add(cdimages_in);
		}
		else {
			// The groups come from a HashMap, so the order in which stacks are opened is not
			// fixed.
			for (LinkedList<CDecodedImage> serie : series.values()) {
				stacks.add(serie);
			}
		}
		for(LinkedList<CDecodedImage> cdimages : stacks) {
			LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages);
			if(validImages.size() > 0) {
				// The first image of the group, taken before archived ones are removed, decides
				// the sort: type 5 uses ReslicerSliceComparator and all other types use the
				// smartpan comparator.
				if(cdimages.getFirst().getImageType() == 5) {
					Collections.sort(validImages, new ReslicerSliceComparator());
				}
				else {
					Collections.sort(validImages, smartPanComparator);
				}
				ArrayList<CDecodedImage> sortedImages = new ArrayList<CDecodedImage>(validImages);
				if (sortedImages.size()>1) {
					//The middle image represents the stack
					CDecodedImage cdi = sortedImages.get(sortedImages.size()/2);
					cdi.setStackedImages(sortedImages);
					//This will display the stack figure in overview
					cdi.setShowStackFigure(true);
					// m_ImgContext is not created lazily in this method, so a context must already
					// exist here.
					m_ImgContext.addImageStack(cdi, m_ImagingProxy);
					addImageToFrame(sortedImages);
				}
				else {
					// A single remaining image is added as a plain image with no stack figure.
					m_ImgContext.addImage(validImages.getFirst(), m_ImagingProxy);
					addImageToFrame(sortedImages);
				}
			}
		}
		// The overview is refilled once, after all stacks have been added.
		setOverviewImages(false);
		
		m_App.selectModule(this, force);
		selectionChanged();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	}



}
