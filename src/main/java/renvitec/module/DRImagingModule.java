/*
 * Acts as an application module that wraps a DRModule and feeds it, along with an
 * ImgOverviewPanel2, the current patient's images. The host is expected to call initModule, then
 * loadServices, then createUI. initModule registers an inner service object, and loadServices
 * subscribes this module to image load events. When imagesLoaded delivers an ImgContext for the
 * current patient, setImagesToComponents pushes it to the overview panel; m_UpdateImageView
 * records whether that push is still pending when the module is next selected. Overview callbacks
 * such as double and right clicks change the selection in the shared ImgContext, which
 * selectionChanged relays to registered IImageSelectionListener objects.
 */
package renvitec.module;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import romexis_client_dr.module.DRModule;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImageSelectionListener;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Template;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The module is itself the panel returned by getMainPanel, so createUI adds the nested module's
 * panel directly to this instance.
 */
public class DRImagingModule extends RxPanel implements IRxModule, IImageLoadListener, IImgOverviewListener {

	private IRxApplication 				m_App;
	private DRModule 					m_DRModule;
	private IImagingServices 			m_ImagingServices;
	/**
	 * Set to true whenever the patient, user or image context changes, and cleared by
	 * setImagesToComponents and by a double click. setSelected reads it to choose between a full
	 * image push and a thumbnail reset only.
	 */
	private boolean 					m_UpdateImageView;
	private CPatient 					m_cpatient;
	private CUser 						m_CUser;
	/**
	 * Holds the images of the current patient as delivered by imagesLoaded. It is reset to null on
	 * a patient change so the old images are never pushed again, and most service calls do nothing
	 * while it is null.
	 */
	private ImgContext 					m_ImgContext;
	/**
	 * Created only by createUI outside findings mode, so it stays null in findings mode and before
	 * createUI.
	 */
	private ImgOverviewPanel2 			m_OverviewPanel;
	private IntraNavigatorState 		m_NavigatorState = new IntraNavigatorState();
	/**
	 * Static, so it is shared by every instance; each createUI call replaces it.
	 */
	private static JPanel 				m_ImgPanel;
	/**
	 * Only imageDblClicked writes it, always with 0 or 1, and setDRTab hands it back to the
	 * overview panel; it starts at 0.
	 */
	private int m_DoubleClickTab; // app remembers the tab from which user double clicks an image

	/**
	 * Filled through the service's addImageSelectionListener and notified in insertion order by
	 * selectionChanged; duplicates are not filtered, so a listener added twice is called twice.
	 */
	private final LinkedList<IImageSelectionListener> 	m_IImageSelectionListeners = new LinkedList<>();

	/**
	 * Static and written by the constructor, so the mode of the most recently constructed instance
	 * applies to all instances and to the inner service's checks.
	 */
	public static boolean m_FindingsMode = false;

	public DRImagingModule(boolean findingsMode) {
		super(1, null);
		m_FindingsMode = findingsMode;
	}

	public boolean needsPatient() {
		return true;
	}

	public void setPatient(CPatient cpatient) {
		// Setting the same patient again returns here, so the loaded context and the overview
		// thumbnails survive. A null argument, or a first call, always goes on to clear them.
		if(m_cpatient != null && cpatient != null && m_cpatient.getPerson().getPersonID() == cpatient.getPerson().getPersonID()) {
			return;
		}
		// The context is dropped before the nested module is told, so setSelected and the service
		// methods ignore the old patient's images until imagesLoaded delivers a matching context.
		m_ImgContext = null;
		m_cpatient = cpatient;
		if(m_OverviewPanel != null) {
			m_OverviewPanel.clearImages();
		}
		// initModule must already have created m_DRModule.
		m_DRModule.setPatient(cpatient);
		m_UpdateImageView = true;
	}

	public void setUser(CUser cuser) {
		m_CUser = cuser;
		m_DRModule.setUser(cuser);
		m_UpdateImageView = true;
		if(m_OverviewPanel != null) {
			m_OverviewPanel.setUser(cuser);
		}
	}

	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
		// The service is registered before the nested module is created, so it is already
		// available while DRModule.initModule runs.
		m_App.registerService(IDRImagingServices.class, new DRImagingServices());
		m_DRModule = new DRModule(this);	// this module is passed as the parent
		m_DRModule.initModule(app);
	}

	/**
	 * Must run after initModule, because it uses m_DRModule and m_App; registering as a load
	 * listener is what makes imagesLoaded fire.
	 */
	public void loadServices() {
		m_DRModule.loadServices();
		m_ImagingServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		m_ImagingServices.registerImageLoadListener(this);
	}

	public void exitModule() {
		m_DRModule.exitModule();
		if(m_OverviewPanel != null) {
			m_OverviewPanel.clearImages();
		}
	}

	public String getName() {
		return "Dental Record";
	}

	public int[] getDisablingPermissionCodes() {
		return new int[] { 163 };
	}

	public int getHelpCode() {
		// Returns 301 until initModule has created m_DRModule; after that, the nested module's
		// code is used.
		int code = 301;
		if(m_DRModule != null) {
			code = m_DRModule.getHelpCode();
		}
		return code;
	}

	public void setSelected() {
		// Without a context nothing is pushed, but the nested module is still selected and
		// listeners are still notified. With a pending update, such as after a patient or user
		// change, the whole image set is re-sent and the context is marked clean; otherwise only
		// the thumbnails are reset.
		if(m_ImgContext != null) {
			if(m_UpdateImageView) {
				setImagesToComponents();
				m_ImgContext.setClean();
			} else {
				boolean deselect = true;
				m_ImgContext.resetThumbnails(true);
			}
		}
		m_DRModule.setSelected();
		selectionChanged();
	}

	public void frameMoved() {
		// Returns early, skipping DRModule as well, whenever the overview or its compare panel is
		// absent, as in findings mode.
		if(m_OverviewPanel == null || m_OverviewPanel.getImageComparePanel() == null)
			return;
		m_OverviewPanel.getImageComparePanel().frameMoved();
		if(m_DRModule != null) {
			m_DRModule.frameMoved();
		}
	}

	public JComponent getMainPanel() {
		return this;
	}

	public IAdminModule getAdminModule() {
		return m_DRModule.getAdminModule();
	}

	public boolean canClose() {
		return m_DRModule.canClose();
	}



	/**
	 * The instance registered under IDRImagingServices; it works directly on the outer module's
	 * context, overview panel and listener list.
	 */
	private class DRImagingServices implements IDRImagingServices {

		/**
		 * Caches templates fetched by getTemplateName. It grows with each distinct template found,
		 * is never cleared, and is searched linearly.
		 */
		private final LinkedList<Template> m_Templates = new LinkedList<>();

		public DRImagingServices() {
			super();
		}

		/**
		 * Returns image infos of the patient, cached list if available
		 */
		public Object getImageInfos(CPatient cpatient) {
			// A non-empty list cached on the patient is returned as it is; an empty or missing
			// list leads to a server query.
			LinkedList<?> tmpList = cpatient.getImageList();
			if(tmpList != null && !tmpList.isEmpty()) {
				RxLogWriter.LOG.debug(">>>>>>>>>>>>>>>>>>>>>>SERVING CACHED IMAGEINFO LIST");
				return tmpList;
			}
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setPatientID(cpatient.getPersonID());
			LinkedList<ImageInfo> infos = null;
			// Any failure returns null and leaves the patient's cache untouched, so the next call
			// queries again.
			try {
				infos = m_App.getImagingProxy().getImageInfos(imageInfo);
			} catch (RemoteException ex) {
					return null;
			} catch (Exception ex) {
				return null;
			}
			// The result is cached only when the patient had no list at all. An existing empty
			// list is not replaced, so such a patient is queried on every call.
			if(cpatient.getImageList() == null) {
				cpatient.setImageList(infos);
			}
			return infos;
	}

		public Object getOverview() {
			return m_OverviewPanel;
		}

		/**
		 * Adds image selection listener
		 * @param listener
		 */
		public void addImageSelectionListener(IImageSelectionListener listener) {
			m_IImageSelectionListeners.add(listener);
		}

		/**
		 * Clears selection in overview panel
		 */
	    @Override
		public void clearImageSelection() {
			if(m_OverviewPanel != null) {
				m_OverviewPanel.clearDRSelection();
			}
		}

		/**
		 * Sets image selected to be in focus if belong to imaging set
		 * return true if image belong to selected study
		 */
		@Override
		public boolean setImageSelected(int imageID) {
			RxLogWriter.LOG.debug("DRImagingModule:DRImagingServices:setImageSelected:" + imageID);
			boolean selected = false;
			if(m_ImgContext != null) {
				CDecodedImage cdi = m_ImgContext.findImage(imageID);
				// Images of type 9 go to the overview's attachment selection and are reported as
				// selected, without changing the context's selection or the compare mode.
				if(cdi != null && cdi.getImageType() == 9)
				{
					m_OverviewPanel.selectAttachment(cdi);
					return true;
				}
				// Compare mode is switched on only when the context accepted the id. False is
				// returned when no context exists or the id is not in it.
				selected = m_ImgContext.setImageSelected(imageID);
				if(selected) {
					m_OverviewPanel.setCompareMode(true);
				}
			}
			return selected;
		}

		/**
		 * Sets study selected to be in focus if belong to imaging set
		 * return true if image belong to selected study
		 */
		@Override
		public boolean setStudySelected(int studyID) {
			// Returns true even when no context is loaded and nothing was selected.
			boolean selected = false;
			if(m_ImgContext != null) {
				m_OverviewPanel.selectStudy(studyID);
			}
			return true;
		}

		/**
		 * sets images screen abbrivation
		 */
		@Override
		public void setImageEvaluationAbbrevation(int imageID, String text) {
			// Ignored in findings mode or before images are loaded. Clearing the thumbnail makes
			// it be rebuilt with the new text on the next repaint.
			if(m_ImgContext != null && !m_FindingsMode) {
				CDecodedImage cdimage = m_ImgContext.findImage(imageID);
				if(cdimage != null) {
					cdimage.setEvaluationText(text);
					cdimage.setImageThumbnail(null); // set thumbnails to recover
					repaint(); // must be in GUI components
				}
			}
		}

		/**
		 * sets images screen abbrivation
		 */
		@Override
		public void setStudyEvaluationAbbrevation(int studyID, String text) {
			if(!(m_ImgContext != null && !m_FindingsMode)) {
				return;  // nothing to do without context or in findings mode
			}
			// get all study images  (==templateImages)
			ArrayList<CStudy> studies = m_ImgContext.getCStudies();
			CStudy cstudy = null;
			for(CStudy std : studies) {
				if(std.getStudy().getStudyID() == studyID) {
					cstudy = std;
					break;
				}
			}
			if(cstudy != null) {
				for(CTemplateImage cti : cstudy.getCTemplateImages()) {
					CStudyImage sti = cti.getTopmostStudyImage();    // finds topmost revisionImage
					if(sti != null) {
						// The text is applied to whichever image the context holds under that id;
						// ids the context does not hold are skipped.
						int imageID = sti.getCDecodedImage().getImageID();
						CDecodedImage cdimage = m_ImgContext.findImage(imageID);
						if(cdimage != null) {
							cdimage.setEvaluationText(text);
							cdimage.setImageThumbnail(null);
						}
					}
				}
				// A single repaint after the loop covers every thumbnail that was cleared.
				repaint();  // updates and recreate thumbnails
			}
			return;
		}


		/**
		 * Gets template name by given id
		 * @param templateID
		 * @return
		 */
		@Override
		public String getTemplateName(int templateID) {
			Template template;
			// The local cache is checked first, and only a miss goes to the server.
			for(Iterator<Template> tmplIter = m_Templates.iterator(); tmplIter.hasNext(); ) {
				template = tmplIter.next();
				if(template.getTemplateID() == templateID) {
					return template.getDescription();
				}
			}
			String str = null;
			try {
				Template temp = m_App.getImagingProxy().selectTemplate(templateID);
				if(temp != null) {
					// Only templates that were found are cached. A missing template or a failed
					// lookup returns a message string in place of a name, and the server is asked
					// again on the next call.
					m_Templates.add(temp);
					str = temp.getDescription();
				} else {
					str = "Failed to find template. Template ID: " + templateID;
					RxLogWriter.LOG.info(str, true);
				}
			} catch (Throwable e) {
				str = "ERROR: failed to get template from database. Template ID: " + templateID + "\n";
				RxLogWriter.LOG.info(str + e, true);
			}
			return str;
		}

		/**
		 * Gets template image count by given id
		 * @param templateID
		 * @return
		 */
		public int getTemplateImageCount(int templateID) {
			// -1 means the template could not be fetched or has no image list, while an empty list
			// gives 0. Nothing is cached, so every call queries the server.
			int count = -1;
			CTemplate ctemplate = null;
			if(ctemplate == null) {
				try {
					ctemplate = m_App.getImagingProxy().selectCTemplate(templateID);
				} catch (Throwable e) {
					RxLogWriter.LOG.info("Failed to get CTemplate for ID " + templateID + "\n" + e, false);
				}
			}
			if(ctemplate != null) {
				LinkedList<CTemplateImage> ctemplateImages = ctemplate.getCTemplateImages();
				if(ctemplateImages != null) {
					count = ctemplateImages.size(); 
				}
			}
			return count;
		}

		/**
		* Tells whether the given image is open in the compare panel
		*/
		@Override
		public boolean isImageOpen(CDecodedImage cdimage) {
			if(m_OverviewPanel == null) return false;
			return m_OverviewPanel.getImageComparePanel().isImageOpen(cdimage);
		}

		@Override
		public void setDRTab() {
			// The qualified this is needed because this method has the same name; an unqualified
			// call would recurse into itself.
			DRImagingModule.this.setDRTab();
		}
	}

	/**
	 * Resends selection changed to listeners
	 */
	public void selectionChanged() {
		// Listeners are notified only when a context exists, but the overview refresh runs either
		// way.
		if(m_ImgContext != null) {
			LinkedList<CImage> selection = m_ImgContext.getImageSelection();
			for(IImageSelectionListener listener : m_IImageSelectionListeners) {
				listener.selectionChanged(selection);
			}
		}
		m_OverviewPanel.selectionChanged();
	}

	/**
	 * right click handler
	 */
	public void imageRightClicked(final Object image, int x, int y) {
		// The popup has a single entry, shown at x and y relative to the main frame. Only a
		// CDecodedImage is handed to the imaging services; for any other object the entry does
		// nothing.
		JPopupMenu pop = new JPopupMenu();

		// 2D Imaging module action
		AbstractAction a = new AbstractAction("View in 2D Imaging Module") {
			public void actionPerformed(ActionEvent a) {
				if(image instanceof CDecodedImage) {
					CDecodedImage cdimage = (CDecodedImage) image;
					m_ImagingServices.setSelectedWithImage(cdimage, true);
				}
			}
		};
		JMenuItem view = new JMenuItem(a);
		pop.add(view);

		pop.show(m_App.getMainFrame(), x, y);
	}

	/**
	 * All thumbs should be created
	 */
	@Override
	public void prepareImageDblClicked(Object image) {

	}

	/**
	 * Selects the double clicked image and sets the overview to compare mode
	 * @param image could be image or studyinfo
	 */
	@Override
	public void imageDblClicked(Object image) {

		CDecodedImage cdimage = null;

		// Collections, such as a multi-selection, are ignored.
		if(image instanceof CDecodedImage) {
			cdimage = (CDecodedImage) image;
		}else if(image instanceof Collection) {

			return;
		}

			// Archived images are not opened. A retrieval request is raised instead when the
			// services are loaded, and nothing else changes.
			boolean isArchived = cdimage.getCImage().isArchived();
			if(isArchived)
			{
				if(m_ImagingServices != null){
					m_ImagingServices.askForImageRetrieval(cdimage);
				}
				return;
			}

			if(m_ImagingServices != null){
				// Clearing the flag here means the next setSelected only resets thumbnails instead
				// of re-sending the whole image set.
				m_UpdateImageView = false;
				cdimage.setSelected(true);
			}
			// Tabs 0 and 1 follow the same path and differ only in the tab they remember. When the
			// context accepts the image, it becomes the selection, the overview enters compare
			// mode and listeners are notified.
			if(m_OverviewPanel.getSelectedTabIndex() == 0) // App knows if user double clicked image from thumbnail tab
			{
				m_DoubleClickTab = 0;

				if(m_ImgContext != null) {
					cdimage.setSelected(true);
					if(m_ImgContext.setImageSelected(cdimage.getImageID())) {

						// Type 1 and 2 images also expand the dental record horizontally, deferred
						// with invokeLater so it runs after the current event has been handled.
						if(cdimage.getImageType() == 1 || cdimage.getImageType() == 2)
							SwingUtilities.invokeLater(new Runnable(){ public void run() { m_DRModule.getDentalRecordServices().getDentalRecord().expandHorizontal(); }});

							m_OverviewPanel.setCompareMode(true);
							selectionChanged();
							return;    // is open and selected
					}
				}
			}
			if(m_OverviewPanel.getSelectedTabIndex() == 1) // App knows if user double clicked image from thumbnail tab
			{
				m_DoubleClickTab = 1;
				if(m_ImgContext != null) {
					cdimage.setSelected(true);
					if(m_ImgContext.setImageSelected(cdimage.getImageID())) {

						if(cdimage.getImageType() == 1 || cdimage.getImageType() == 2)
							SwingUtilities.invokeLater(new Runnable(){ public void run() { m_DRModule.getDentalRecordServices().getDentalRecord().expandHorizontal(); }});

							m_OverviewPanel.setCompareMode(true);
							selectionChanged();
							return;    // is open and selected
					}
				}
			}
			// Tab 2 does not change the selection; it toggles vertical expansion. For types other
			// than 1 and 2, the horizontal state then follows the new vertical state: collapsed
			// with it, or expanded with it.
			if(m_OverviewPanel.getSelectedTabIndex() == 2)
			{
				m_DRModule.getDentalRecordServices().getDentalRecord().toggleExpandCollapseVertical();
				if(cdimage.getImageType() != 1 && cdimage.getImageType() != 2)
				{
					if(!m_DRModule.getDentalRecordServices().getDentalRecord().isVerticalExpanded())
					{
						m_DRModule.getDentalRecordServices().getDentalRecord().collapseHorizontal();
					}else{
						m_DRModule.getDentalRecordServices().getDentalRecord().expandHorizontal();
					}

				}
			}
	}

	/**
	 * Does nothing at the moment
	 */
	@Override
	public void viewSelected(boolean studyView) {

	}

	/**
	 * Views given study related to discussed patient
	 * @param cstudy
	 * Does nothing at the moment
	 */
	public void viewStudy(CStudy cstudy) {

	}

	/**
	 * Removes study from imaging db
	 * @param cstudy
	 * Does nothing at the moment
	 * @return if method succeeds which means study db records can be removed.
	 */
	public boolean deleteStudy(CStudy cstudy) {

		return false;
	}

	@Override
	public void setOverviewImages(boolean resetImageFrame) {
		// resetImageFrame is ignored, and a full push always happens; m_ImgContext must be
		// non-null, because setImagesToComponents dereferences it.
		setImagesToComponents();
	}

	@Override
	public void showOverview(boolean show) {
	}

	/**
	 * Refreshes imagelist from server to client.
	 * @param flushOldImageList whether to flush the old image list
	 */
	@Override
	public void refreshImageList(boolean flushOldImageList) {
		// Does nothing before loadServices has fetched the imaging services.
		if(m_ImagingServices != null) {
			m_ImagingServices.refreshImageList(flushOldImageList);
		}
	}

	/**
	 * Deletes an image from patient
	 * @param cdimage
	 * @return deleted or canceled or not
	 * Does nothing at the moment
	 */
	public boolean deleteImage(Component source, CDecodedImage cdimage) {
		boolean deleted = false;
		return deleted;
	}

	/**
	 * Moves an image to another patient
	 * @param cdimage
	 * @return moved or not
	 * Does nothing at the moment
	 */
	@Override
	public boolean moveImage(Component source, CDecodedImage cdimage) {
		return false;
	}

	/**
	 * Moves an image to another patient
	 * @param cdimageStack
	 * @return moved or not
	 * Does nothing at the moment
	 */
	@Override
	public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) {

		return false;
	}

	/**
	 * Does nothing at the moment
	 */
	@Override
	public void exportImages(AbstractList<CDecodedImage> cdimages) {

	}

	@Override
	public ImgContext getImageContext() {
		return m_ImgContext;
	}

	@Override
	public IRxApplication getApp() {

		return m_App;
	}

	@Override
	public boolean getSelectedAsFullSized() {

		// Stops at the first image that cannot be fetched at full size. It returns false before
		// the services or the context exist, and true for an empty selection.
		if(m_ImagingServices != null && m_ImgContext != null) {
			LinkedList<CDecodedImage> selectedImages = m_ImgContext.getSelectedImages();
			for(CDecodedImage cdimage : selectedImages) {
				if(!m_ImagingServices.getFullSizedImage(cdimage)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public String isBusyOnBackground() {
		return null;
	}

	/**
	 * Package-private; set only at the end of createUI.
	 */
	boolean m_CreateUIDone = false;

	public boolean createUIDone() {
		return m_CreateUIDone;
	}
	
	/**
	 * Creates the module UI
	 */
	public void createUI() {
		// The static panel is rebuilt on every call.
		m_ImgPanel = PanelFactory.createEmptyPanel(0);
		m_ImgPanel.setOpaque(false);
		boolean xrayModule = false;

		// Outside findings mode the overview is created, embedded into the nested module, and the
		// nested module's panel is added here. In findings mode only the nested module builds its
		// UI, nothing is added to this panel, and m_OverviewPanel stays null.
		if(!m_FindingsMode) {
			m_OverviewPanel = new ImgOverviewPanel2(m_App, m_NavigatorState, this, null, false, false);

			m_DRModule.createUI();

			m_DRModule.addImagingComponent(m_ImgPanel, m_OverviewPanel);
			add(m_DRModule.getMainPanel());
		} else { // findings mode
			m_DRModule.createUI();
		}
		m_CreateUIDone = true;
	}


	@Override
	public void imagesLoaded(ImgContext imgContext) {
		// Contexts for any other patient, or ones that arrive before a patient is set, are
		// dropped, so a load for a previous patient that finishes after a switch does not replace
		// the current images.
		if(m_cpatient != null && m_cpatient.getPersonID() == imgContext.getPatientID()) {
			m_UpdateImageView = true;
			m_ImgContext = imgContext;
			setImagesToComponents();
		}
	}

	/**
	 * Set dental record and imaging images to components
	 */
	private void setImagesToComponents() {

		// The navigator state is reset before the panel receives images; m_ImgContext must be
		// non-null.
		m_NavigatorState.initState();
		boolean deselect = true;
		m_ImgContext.resetThumbnails(true);

		boolean setDefaultState = true;

		if(m_OverviewPanel != null) {
			m_OverviewPanel.setImages(m_ImgContext, true);
		}
		// Clearing the flag marks the push as done, so the next setSelected does not push
		// everything again.
		m_UpdateImageView = false;
		repaint();
	}

	public void setDRTab() {
		// Returns the overview to the tab of the last double click, or tab 0 by default, and
		// collapses the dental record both ways, undoing the expansions made by imageDblClicked.
		m_OverviewPanel.setDRTab(m_DoubleClickTab);
		m_DRModule.getDentalRecordServices().getDentalRecord().collapseVertical();
		m_DRModule.getDentalRecordServices().getDentalRecord().collapseHorizontal();
	}
}
