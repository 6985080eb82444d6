/*
 * Opens decoded X-ray images into a list of study frames and keeps the patient's image context and
 * overview panel in step with them. It also handles DICOM printer and storage lookup, hand-off to
 * the print editor, and saving of imaging plans through the imaging proxy. Images come in through
 * insertCDImages or setSelectedWithImages. Both skip archived images, register new ones in
 * m_ImgContext and then add them to the selected frame. setSelectedWithImages can wait until the
 * context has loaded, then opens images on a background thread once the panel has a width. All
 * frames share one adjustment dialog, which activateStudy hands to the frame it selects; database
 * failures in the plan methods are logged, shown in a dialog and returned as null.
 */
package renvitec.module;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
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
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.ImageStackTools;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.uikit.RxPanel;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.MainImageFrame;
import renvitec.ui.StudyPreviewDlg;
import renvitec.ui.StudySelectionDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.ImageParam;
import sellemex.melmetra.ImagingPlan;
import sellemex.melmetra.PlanImage;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

import romexistwain.TwainSource;

/**
 * Implements the imaging, overview, cloud, key, persistence and second-opinion callback
 * interfaces, so the application reaches all of them through this one panel object.
 */
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward,
IntracamKeyEventHandler.Listener, IPersistenceListener, ISecondOpinionSynchronizer {
	
	/**
	 * Used for imaging plans, DICOM AE lookup and fetching full-sized images.
	 */
	protected IImagingProxy m_ImagingProxy;
	private IBaseProxy m_BaseProxy;
	private Device m_ClientWorkstation;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	protected CPatient m_CPatient;
	/**
	 * Created lazily from m_CPatient on the first insert or selection, and null until then;
	 * getStudies returns null while it is null.
	 */
	protected ImgLoader m_ImgContext;
	protected CUser m_CUser;
	
	// CDicomAe:s
	private CDicomAe m_PrinterAE;
	/**
	 * Overwritten on every getStudyAE call rather than cached.
	 */
	private CDicomAe m_StorageAE;
	protected AbstractButton m_ButtonShowOverview;
	// overview of patient's images
	protected ImgOverviewPanel2 m_OverviewPanel;
	
	// various states and status information
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
	// image frames
	protected LinkedList<MainImageFrame> m_ImageFrames;
	public IDentalRecordServices m_DentalRecordServices;
	JPanel m_MainXPanel;
	JPanel m_InnerYPanel;
	/**
	 * The preparation flag and counters are volatile so that values written by the background
	 * opener thread are visible to other threads.
	 */
	private volatile boolean m_PreparingImage;
	private volatile int m_PrepareMax;
	private volatile int m_PrepareCount;
	JPanel m_ControlPanel;
	/**
	 * The shared adjustment dialog and its parent index are passed to whichever frame becomes
	 * selected.
	 */
	int m_ImageAdjustmentDlgParentIndex;
	ImageAdjustment m_ImageAdjustmentDlg;
	
	@Override
	public void insertCDImages(LinkedList<CDecodedImage> cdimages, boolean closePrevious) {
		LinkedList<CDecodedImage> validImages = ArchiveTools.removeArchivedImages(cdimages); // don't open images from archive
		if (closePrevious) {
				// With closePrevious, every frame drops its images, but the frames themselves stay
				// in the list.
				m_ImageFrames.forEach(f->f.closeAll());
		}
		// Selects the overview button and calls its handler with a synthetic event, so the
		// overview appears as if the button had been clicked.
		this.m_ButtonShowOverview.setSelected(true);
		onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
		for (CDecodedImage cdimage:validImages) {
			// The context can only be created when a patient is set; if both are null, every image
			// in the loop is skipped.
			if (m_ImgContext==null && m_CPatient!=null)
				m_ImgContext = new ImgLoader(m_CPatient);
			if (m_ImgContext!=null) {
				// Images are matched by image ID, so one already in the context is not added or
				// re-sorted again, but it can still be opened in the frame below.
				CDecodedImage existingImage = m_ImgContext.findImage(cdimage.getImageInfo().getImageID());
				if (existingImage==null) {
					m_ImgContext.addImage(cdimage, m_App.getImagingProxy());
					m_ImgContext.sortData();
					setOverviewImages(false);
				}
				// Only images for which getFullSizedImage reports true are added to the selected
				// frame.
				if (getFullSizedImage(cdimage)) {
					getSelectedMainFrame().addImageToFrame(cdimage);
				}
			}
		}
		// Queued on the event thread, so view preparation and the repeated overview selection run
		// after the current event has finished.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	}
	
	@Override
	public void printCDImages(final LinkedList<CDecodedImage> cdimages, final boolean dicom, final String previousModule) {
		// Switches to the Print module first; the editor is built later on the event thread, after
		// the switch request.
		m_App.setSelectedModule("Print", true);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				MainImageFrame selected = XRayModule.this.getSelectedMainFrame();
				// If no frame is selected, no editor is created and nothing else happens.
				if (selected!=null) {
					final ImgPrintEditor setupDlg = new ImgPrintEditor(m_MainFrame, selected.getMainPanel(),
							m_ClientWorkstation,
							m_BaseProxy,
							m_ImagingProxy,
							m_DentalRecordServices,
							dicom,
							m_App,
							m_IntraNavigatorState,
							m_ImgContext,
							selected,
							XRayModule.this,
							m_CPatient,
							m_CUser,
							cdimages,
							selected.getSTLSplitter());
					// A null previousModule makes "2D" the module the print editor returns to.
					if (previousModule!=null)
						((PrintModule)(m_App.getModuleTable().get("Print"))).setPrintEditor(setupDlg, previousModule);
					else
						((PrintModule)(m_App.getModuleTable().get("Print"))).setPrintEditor(setupDlg, "2D");
				}
			}
		});
	}
	
	@Override
	public void setSelectedWithImages(final LinkedList<ImageInfo> images) {
		 // Runs at once when a context exists, or is registered below and run when the new context
		 // finishes loading.
		 IImageLoadListener l = new IImageLoadListener() {
			@Override
			public void imagesLoaded(final ImgContext ctx) {
				try {				
					if (m_ImageFrames!=null)
						m_ImageFrames.forEach(f->f.closeAll());
					boolean containsStacks = false;
					// find images in this context and store them
					ArrayList<CDecodedImage> imagesToOpen = new ArrayList<CDecodedImage>();
					for (final ImageInfo ii:images) {
						final CDecodedImage existingImage = ctx.findImage(ii.getImageID());
						if (existingImage==null) {
							// IDs that are missing from the context are logged and skipped;
							// archived images are skipped silently.
							RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:CDecodedImage not found:"+ii.getImageID());
							continue;
						}
						if (!existingImage.getCImage().isArchived()) {
							// Set when any image to open is a SmartPan or reslice stack image.
							if (!containsStacks && (existingImage.getCImage().isSmartPanImage() || existingImage.getCImage().isResliceStackImage()))
								containsStacks = true;
							imagesToOpen.add(existingImage);
						}
					}
					
					// Only the first image is checked as a placeholder: if it carries a stack, the
					// whole list is replaced by that stack, so [P, A] with P holding five images
					// becomes those five.
					if (containsStacks) {
						// this is a placehold, containing the actual stack instead
						CDecodedImage stack_member = imagesToOpen.get(0);
						if (stack_member.getStackedImages()!=null) {
							imagesToOpen = stack_member.getStackedImages();
							RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:imagesLoaded:replacing placehold with stack:"+imagesToOpen.size());
						}
					}
					
					selectionChanged();
					
					// Final copies so the anonymous thread below can capture them.
					final boolean fcontainsStacks = containsStacks;
					final ArrayList<CDecodedImage> fimagesToOpen = imagesToOpen;
					Thread waiter = new Thread(new Runnable() {
						@Override
						public void run() {
							// Polls every 50 ms until the module has a width of at least 10, which
							// happens after selectModule below shows it; an interrupt is logged
							// and polling goes on.
							while (getWidth()<10) {
								RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:WAITING UNTIL VISIBLE");
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									RxLogWriter.LOG.catching(e);
								}
							}
							if (fcontainsStacks) {
								ArrayList<Object> stackedImagesToOpen = new ArrayList<Object>();
								// Splits the images into single images and collections; each
								// collection is opened together as one stack.
								ImageStackTools.stackSmartPanAndReslicerImages(fimagesToOpen, stackedImagesToOpen);
								for (Object obj : stackedImagesToOpen) {
									if (obj instanceof CDecodedImage) {
										CDecodedImage cdimage = (CDecodedImage)obj;
										// For a single image the progress is 1 of 1; the image is
										// added to its frame before its full-sized data is
										// fetched.
										m_PrepareMax = 1;
										m_PrepareCount = 1;
										m_PreparingImage = true;
										addImageToFrame(cdimage);
										ImgLoader.getFullSizedImage(cdimage, m_ImagingProxy, m_MainFrame);
										m_PreparingImage = false;
									}
									else if (obj instanceof Collection) {
										ArrayList<CDecodedImage> imageStack = (ArrayList)obj;
										RxLogWriter.LOG.debug("XRayModule:setSelectedWithImages:imagesLoaded:opening stack:"+imageStack.size());
										// For a three-image stack the maximum is 3 and the counter
										// reads 1 during the first fetch, 2 during the second, and
										// so on.
										m_PrepareMax = imageStack.size();
										m_PrepareCount = 1;
										m_PreparingImage = true;
										addImageToFrame(imageStack);
										for (CDecodedImage cdimage : imageStack) {
											ImgLoader.getFullSizedImage(cdimage, m_ImagingProxy, m_MainFrame);
											m_PrepareCount ++;
										}
										m_PreparingImage = false;
									}
								}
							} else {
								// Without stacks each image is added to a frame directly, with no
								// full-size fetch here.
								for (CDecodedImage cdim:fimagesToOpen)
									addImageToFrame(cdim);
							}
						}
					});
					waiter.start();
				} finally {
					// Removing the listener in finally makes it run once even if opening throws;
					// the waiter thread may still be running afterwards.
					removeImageLoadListener(this);
				}
			}
		};
		// On the first call the listener fires only once the new context has loaded its images.
		if (m_ImgContext==null) {
			m_ImgContext = new ImgLoader(m_CPatient);
			registerImageLoadListener(l);
		} else {
			l.imagesLoaded(m_ImgContext);
		}
		// Forced selection makes the module visible, which the waiter thread is polling for.
		boolean force = true;
		m_App.selectModule(this, force);
	}
	
	@Override
	public void activateStudy(Object mainFrame) {
		// Does nothing when the frame is already selected; an unknown frame leaves every frame
		// deselected.
		if (getSelectedMainFrame()==mainFrame)
			return;
		MainImageFrame selFrame = null;
		for (MainImageFrame frame : m_ImageFrames) {
			frame.m_ImageControls.forEach(ic->ic.setSelected(false));
			frame.setSelected(false);
			if (frame==mainFrame)
				selFrame = frame;
		}
		if (selFrame!=null) {
			selFrame.setSelected(true);
			// Moves the shared adjustment dialog and control panel to the newly selected frame.
			selFrame.setAdjustmentControl(m_ImageAdjustmentDlg, m_ControlPanel, m_MainXPanel, m_ImageAdjustmentDlgParentIndex);
		}
	}
	
	@Override
	public void closeStudy(Object mainFrame) {
		MainImageFrame selFrame = (MainImageFrame)mainFrame;
		selFrame.closeAll();
		boolean closingLast = false;
		// The last frame is emptied but never removed, so the list always keeps at least one
		// frame.
		if (m_ImageFrames.size()==1) {
			closingLast = true;
		}
		if (m_ImageFrames.size()>1) {
			m_ImageFrames.remove(selFrame);
			m_InnerYPanel.remove(selFrame.getMainPanel());
			// If the removed frame was selected, the first remaining frame becomes selected.
			if (selFrame.isSelected())
				activateStudy(m_ImageFrames.getFirst());
		}
		m_OverviewPanel.clearSelection();
			setOverviewImages(false);
		// Closing the last study with the overview hidden brings the overview back; otherwise only
		// the browser size is rechecked.
		if (closingLast && !m_OverviewPanel.isVisible())
			showOverview(true);
		else
			checkBrowserSize();
	}
	
	public void onCloseAll() {
		// Needs at least one frame, because getFirst throws on an empty list; only this first
		// frame survives and is put back at index 1 of the inner panel.
		MainImageFrame first = m_ImageFrames.getFirst();
		m_ImageFrames.forEach(f->{
			f.closeAll();
			m_InnerYPanel.remove(f.getMainPanel());
		});
		m_InnerYPanel.add(first.getMainPanel(),1);
		m_ImageFrames.clear();
		m_ImageFrames.add(first);
		// Hidden and cleared because no frame holds images any more.
		if (m_ImageAdjustmentDlg!=null) {
			m_ImageAdjustmentDlg.setVisible(false);
			m_ImageAdjustmentDlg.clear();	
		}		
		m_OverviewPanel.clearSelection();
		setOverviewImages(false);
		if (!m_OverviewPanel.isVisible())
			showOverview(true);
		else
			checkBrowserSize();
		resetScrollBar();
	}
	
	@Override
	public void saveModifiedImages() {
		m_ImageFrames.forEach(f->f.saveModified());
	}
	
	@Override
	public CDicomAe getPrinterAE(Component source) {
		// The clone is what gets cached and returned to callers.
		if (m_PrinterAE==null) {
			m_PrinterAE = DbTools.getDicomAE(m_ImagingProxy, source, 171, ResImg.L_DICOM_PRINT);
			if (m_PrinterAE!=null)
				m_PrinterAE = CDicomAe.cloneAe(m_PrinterAE);
		}
		return m_PrinterAE;
	}
	
	@Override
	public CDicomAe getStorageAE(Component source) {
		// The final argument is true only when a source component is given.
		m_StorageAE = DbTools.selectCurrentDicomAe(m_ImagingProxy, source, 7004, 170, ResImg.L_DICOM_STORAGE, source!=null);
		return m_StorageAE;
	}
	
	@Override
	public CImagingPlan requestTemplate(java.awt.Frame parent, Component source) {
		boolean siteSelectionEnabled = true;
		StudySelectionDlg studySelectionDlg	= new StudySelectionDlg(parent, ResBase.MSG_SELECT_TEMPLATE_IMAGING_PLAN, true, false);
		if (source!=null)
			studySelectionDlg.setLocationRelativeTo(source);
		boolean getStudies = false;
		boolean getTemplates = true;
		// If fill returns false, the dialog is never shown and null is returned.
		if (studySelectionDlg.fill(m_ImagingProxy, m_ImgContext, false, true)) {
			studySelectionDlg.setVisible(true);
			// Any choice other than OK returns null.
			if (studySelectionDlg.getReturnValue() == JOptionPane.OK_OPTION) {
				CStudy cstudy = studySelectionDlg.getSelectedStudy();
				if (cstudy != null) {
					CTemplate ctemplate = cstudy.getCTemplate();
					ImagingPlan plan = new ImagingPlan();
					plan.setTemplateID(ctemplate.getTemplateID());
					LinkedList<PlanImage> planImages = new LinkedList<PlanImage>();
					// For a selection template only selected images become plan images, so four
					// template images with two selected give two; otherwise every image is used.
					boolean selection = ctemplate.isSelection();
					LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
					// A study whose template has no image list also yields null.
					if (ctemplateImages != null) {
						for (CTemplateImage ctimage : ctemplateImages) {
							if (selection && !ctimage.isSelected())
								continue;
							PlanImage planImage = new PlanImage();
							planImage.setTemplateImageID(ctimage.getTemplateImageID());
							planImage.setToothMask(ctimage.getToothMask());
							planImage.setImageType(ctimage.getImageType());
							planImages.add(planImage);
						}
						return new CImagingPlan(plan, planImages);
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public CImagingPlan insertImagingPlan(java.awt.Frame parent, CImagingPlan cplan) {
		try {
			// Returns the plan the proxy hands back, not the one passed in.
			cplan = m_ImagingProxy.insertCImagingPlan(cplan);
			return cplan;
		}
		catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	@Override
	public CImagingPlan updateImagingPlan(java.awt.Frame parent, CImagingPlan old_cplan, CImagingPlan new_cplan) {
		try {
			ImagingPlan plan = new_cplan.getPlan();
			// if expiry date has no value, it is set to current date
			if (plan.getExpiryDate()==0)
				plan.setExpiryDate(RxTimeTools.getDateInt());
			new_cplan =m_ImagingProxy.updateCImagingPlan(old_cplan, new_cplan);
			return new_cplan;
		}
		catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(parent, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	@Override
	public LinkedList<CImagingPlan> selectImagingPlans(Frame parent, ImagingPlan plan) {
		LinkedList<CImagingPlan> cplan = null;
		try {
			// False, so plans are requested regardless of whether they were accepted.
			boolean acceptedOnly = false;
			cplan = m_ImagingProxy.selectCImagingPlans(plan, acceptedOnly);
			return cplan;
		}
		catch (Throwable e) {
			RxLogWriter.LOG.catching(e);
			JOptionPane.showMessageDialog(parent, ResImg.E_GET_IMAGING_PLANS+"\n"+e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	@Override
	public ArrayList<CStudy> getStudies() {
		if (m_ImgContext==null)
			return null;
		return m_ImgContext.getCStudies();
	}
	
	@Override
	public void viewStudyForImagingPlan(Component parent, CImagingPlan cplan) {
		// select a study for cimagingPlan
		final CStudy cstudy = getStudyForImagingPlan(cplan);
		if (cstudy != null) {
			final StudyPreviewDlg studyPreviewDlg = new StudyPreviewDlg(m_MainFrame, parent, ResBase.MSG_STUDY_PREVIEW, cstudy);
			studyPreviewDlg.setVisible(true);
		} else {
			RxLogWriter.LOG.debug("No study found for the imaging plan");
		}
	}
	
	/**
	 * Each overload fills in one more default (a null TWAIN source, then adding to a frame) and
	 * delegates to the next.
	 */
	public boolean importImage(String title, File file, boolean isDicom, boolean auto, int defType, String scannerid, double resolution, boolean showdialog, boolean twain, boolean bDicomLicensed, LinkedList<ImageParam> imageParams) {
		return importImage(title, file, isDicom, auto, defType, scannerid, resolution, showdialog, twain, bDicomLicensed, imageParams, null);
	}

	public boolean importImage(String title, File file, boolean isDicom, boolean auto, int defType, String scannerid, double resolution, boolean showdialog, boolean twain, boolean bDicomLicensed, LinkedList<ImageParam> imageParams,
			TwainSource ts) {
		return importImage(title, file, isDicom, auto, defType, scannerid, resolution, showdialog, twain, bDicomLicensed, true, imageParams, ts);
	}

	public boolean importImage(String title, File file, boolean isDicom, boolean auto, int defType, String scannerid, double resolution, boolean showdialog, boolean twain, boolean bDicomLicensed, boolean addToFrame, LinkedList<ImageParam> imageParams,
			TwainSource ts) {
		// Passes false, 0, false and null for the trailing parameters of the full overload.
		return importImage(title, file, isDicom, auto, defType, scannerid, resolution, showdialog, twain, bDicomLicensed, addToFrame, imageParams, ts, false, 0, false, null);
	}
}
