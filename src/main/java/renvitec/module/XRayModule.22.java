/*
 * Ties patient selection, a connected dental unit, camera captures and second-opinion processing
 * together inside one imaging panel. Captured photo and video files arrive as filenames and are
 * matched to a patient. They are then stored on background threads, one lock per kind: photos
 * become decoded images passed to setCapturedImages, and videos are sent as streamed attachments.
 * An application listener tracks which local unit is connected and forwards its camera status to
 * the starter, while server notifications are subscribed and unsubscribed per patient on
 * short-lived threads. Second-opinion runs use two count-down latches and an error list, which
 * must be reset before errors are registered and published afterwards.
 */
package renvitec.module;
import com.taltalor.romexis.solanna.camera.StreamSource;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FilenameUtils;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.localunit.ILocalRomexisCameraEvent;
import belsatec.localunit.ILocalUnitEventListener;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.CameraStatusPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxPanel;

import romexis_client_dr.enums.AttributeType;
import renvitec.res.ImagingLabels;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.second_opinion.SecondOpinionError;
import renvitec.solanna.SolannaStarter;
import renvitec.solanna.SolannaStarterException;
import renvitec.ui.AttachmentPanel;
import renvitec.ui.AttachmentResultMonitor;
import renvitec.ui.MainImageFrame;
import renvitec.ui.TwainSettingBitField;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.second_opinion.SecondOpinionTools;
import sellemex.second_opinion.integration.JsonAnnotation;
import sellemex.second_opinion.integration.JsonGetAnnotationsResponse;
import sellemex.second_opinion.integration.JsonToothPart;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import zendania.iserver.ServerNotificationEvent;
import solmetra.types.CPatient;

import romexistwain.TwainSource;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices,
IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener, IPersistenceListener,
ISecondOpinionSynchronizer {
	protected IImagingProxy m_ImagingProxy;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	/**
	 * Unit whose events this module receives; null until a unit connects, and then photo serials
	 * come only from the filename rule in addSolannaPhotoToList.
	 */
	private LocalUnit m_listenedUnit = null;
	private final Object m_listenedUnitLock = new Object();
	protected CPatient m_CPatient;
	/**
	 * Checked by findPatientForVideo, so a video whose patient ID matches this earlier patient can
	 * still be attached after the selection has moved on.
	 */
	protected CPatient m_prevCPatient = null;
	private SolannaStarter m_solannaStarter = null;
	/**
	 * Only numbers the names of save threads, giving each a distinct suffix such as
	 * SaveSolannaPhotos-3.
	 */
	private final AtomicInteger m_atomicThreadCount;
	/**
	 * Photo saves run one at a time under this lock, and video saves under the next one, so a
	 * photo batch and a video upload can overlap but two of the same kind cannot.
	 */
	private final Object m_solannaPhotosLock = new Object();
	private final Object m_solannaVideosLock = new Object();

	protected LinkedList<ImgOverviewPanel2> m_OverviewPanels;
	protected LinkedList<MainImageFrame> m_ImageFrames;

	/**
	 * Created elsewhere and counted down once per sent image by countDownTheLatch; while null,
	 * counting down does nothing.
	 */
	private CountDownLatch m_secondOpinionSendersLatch = null;
	private CountDownLatch m_secondOpinionReceiversLatch = null;
	/**
	 * Stays null until resetSecondOpinionErrorsList runs; registerSecondOpinionError adds to it
	 * without a null check.
	 */
	private List<SecondOpinionError> m_listOfSecondOpinionErrors = null;
	@Override
	public I3DImagingServices getVolumeImagingServices() {
		// Always null: this module offers no volume imaging services.
		return null;
	}
	/**
	 * Created on the first subscription and reused, so unsubscribe can remove the same listener
	 * instance.
	 */
	ServerNotificationEventListener m_NotificationEventListener = null;
	boolean m_EnableServerNotification = true;
	public void subscribeOnServerNotification(CPatient patient) {
		// Returns early when notifications are disabled, no patient is given, or the client runs
		// as a viewer.
		if (m_EnableServerNotification == false) return;
		if (patient == null) return;
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) return;
		RxLogWriter.LOG.debug("XrayModule:: subscribeOnServerNotification for patientId: "+patient.getPersonID());
		try {
			if (m_NotificationEventListener == null)
				m_NotificationEventListener = new ServerNotificationEventListener();
			// The event is built on the calling thread and captured as final by the worker, so the
			// worker sees this patient's ID even if the selection changes.
			final ServerNotificationEvent event = new ServerNotificationEvent(this);
			event.setNotificationType(1);
			event.setPatientId(patient.getPersonID());
			// subscribe on a separate thread
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						m_App.getServerNotificationReceiver().subscribe(event, m_NotificationEventListener);
					} catch (Exception e)
					{ RxLogWriter.LOG.catching(e); }
				}
			});
			t.start();
		} catch (Exception e) {
			RxLogWriter.LOG.debug("XrayModule Can't subscribeOnPatientNotification: "+e);
			RxLogWriter.LOG.catching(e);
		}
	}
	public void unSubscribeOnServerNotification(CPatient patient) {
		if (m_EnableServerNotification == false) return;
		// Does nothing if no subscription has ever created the listener.
		if (patient == null || m_NotificationEventListener == null) return;
		try {
			// unsubscribe on a separate thread
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Passes a null event together with the shared listener, so the patient
						// argument is used only for the guard above.
						m_App.getServerNotificationReceiver().unsubscribe(null, m_NotificationEventListener);
					} catch (Exception e)
					{ RxLogWriter.LOG.catching(e); }
				}
			});
			t.start();
		} catch (Exception e) {
			RxLogWriter.LOG.debug("XrayModule Can't unSubscribeOnServerNotification: "+e);
			RxLogWriter.LOG.catching(e);
		}
	}

	@Override
	public void showCadcamExportDeniedMsg() {
	}
	protected void saveSolannaVideos(String filename, String patientID) {
		// The patient is resolved now, on the calling thread; an ID matching neither the current
		// nor the previous patient drops the clip with a log entry and leaves its file in place.
		CPatient patient = findPatientForVideo(patientID);
		if (patient == null) {
			// patient has probably changed
			RxLogWriter.LOG.info("XRayModule:saveSolannaVideosThread: patient changed, cannot attach video clip: "+filename);
			return;
		}
		// The worker holds m_solannaVideosLock for the whole upload, so queued clips are stored
		// strictly one after another.
		Thread t = new Thread(String.format("SaveSolannaVideos-%d", m_atomicThreadCount.addAndGet(1))) {
			@Override
			public void run() {
				synchronized (m_solannaVideosLock) {
					saveSolannaVideosThread(patient, filename);	
				}
			}
		};
		t.start();
	}

	private void saveSolannaVideosThread(CPatient patient, String filename) {
		RxLogWriter.LOG.info("XRayModule:saveSolannaVideosThread: storing video clip "+filename);
		// A null filename is logged and skipped.
		if (filename != null) {
			final Path path = Paths.get(filename);
			saveSolannaVideo(path, patient);
		}
	}
	private void saveSolannaVideo(Path path, CPatient patient) {
		String type = AttributeType.getTag(AttributeType.CUSTOM);
		CameraStatusPanel csp = CameraStatusPanel.getInstance();
		AttachmentPanel.AttachmentParameters ap = new AttachmentPanel.AttachmentParameters();
		ap.patient = patient;
		ap.file = path.toFile(); 
		// Size is shown in whole decimal megabytes, for example 2,500,000 bytes gives "(2 MB)" and
		// 400,000 bytes gives "(1 MB)".
		ap.comment =  String.format("Solanna Vision video clip (%d MB)", bytesToMegs(ap.file.length()));
		ap.type = type;
		ap.progressMonitor = csp;
		ap.resultMonitor = new AttachmentResultMonitor(m_App, this);
		// The source file is removed after the attachment is handled, and the camera status panel
		// receives progress.
		ap.afterwards = AttachmentPanel.Afterwards.DELETE_FILE;
		boolean bRet = AttachmentPanel.insertStreamedAttachment(m_App, ap);
		// A failed insert is only logged; nothing is retried here.
		if (!bRet) {
			RxLogWriter.LOG.info("XRayModule:saveSolannaVideo: Could not save file as attachment: "+path);			
		}
	}
	protected void saveSolannaPhotos(final List<String> filenames) {
		// Captures the patient at call time so the worker can detect a patient switch before it
		// uploads.
		CPatient patient = m_CPatient;
		Thread t = new Thread(String.format("SaveSolannaPhotos-%d", m_atomicThreadCount.addAndGet(1))) {
			@Override
			public void run() {
				synchronized (m_solannaPhotosLock) {
					saveSolannaPhotosThread(patient, filenames);
				}
			}
		};
		t.start();
	}
	private boolean samePatient(CPatient first, CPatient second) {
		// Either side null counts as different; otherwise only person IDs are compared.
		if (first == null || second == null) return false;
		return (first.getPersonID() == second.getPersonID());
	}
	private void saveSolannaPhotosThread(CPatient patient, List<String> filenames) {
		// If the selected patient changed before the worker got the lock, the whole batch is
		// skipped and the files remain on disk.
		if (!samePatient(patient, m_CPatient)) {
			// patient has probably changed
			RxLogWriter.LOG.info("XRayModule:saveSolannaPhotosThread: patient changed, cannot continue uploading:");
			RxLogWriter.LOG.info(Arrays.toString(filenames.toArray()));
			return;
		}
		AbstractList<CDecodedImage> capturedImages = new ArrayList<CDecodedImage>() ;
		// An empty or null list produces no images and so no call to setCapturedImages.
		if (filenames != null && !filenames.isEmpty()) {
			for (String filename : filenames) {
				final Path path = Paths.get(filename);
				addSolannaPhotoToList(capturedImages, path);
			}
		}
		if (!capturedImages.isEmpty()) {
			boolean studyView = false;
			setCapturedImages(capturedImages, null, studyView, 2);
		}
	}
	/**
	 * Reads each file twice, as a decoded image and as raw bytes, and uses its modification time
	 * as the capture time. The file is deleted only when addCamImageToList reports success.
	 */
	protected void addSolannaPhotoToList(AbstractList<CDecodedImage> cimages, Path path) {
		BufferedImage image = null;
		File filePath=path.toFile();
		String serial = "";
		String fileExtension = FilenameUtils.getExtension(filePath.toString());
		// Default serial is chosen by whether the file name contains "stream"; a camera attached
		// to the listened unit overrides it below.
		if (filePath.getName().toString().contains("stream"))
		{
			serial = "000000";
		} else
		{
			serial = "640354";
		}
		if(m_listenedUnit != null)
		{
			StreamSource ss = m_listenedUnit.findAttachedCamera();
			if (ss != null) {
				serial = ss.getSerialNumber();
			}
		}
		byte[] imageArr = null;
		// Starts as the current time and is replaced by the file's modification time once both
		// reads succeed.
		Calendar fileModified = Calendar.getInstance();
		try {
			RxLogWriter.LOG.info("Reading image file "+filePath);
			image = ImageIO.read(filePath);		 
			imageArr = FileTools.readAsBytes(filePath);
			fileModified.setTimeInMillis(filePath.lastModified());
		} catch (Exception e) {
			RxLogWriter.LOG.info("no image from solanna:"+e);
		}
		// Either read failing, or ImageIO finding no reader for the format, leaves the file
		// untouched and only logs it.
		if(image != null && imageArr != null) {
			boolean ok = addCamImageToList(cimages, image, imageArr,
					fileExtension, path.getFileName().toString(), fileModified,
					serial, false, null);
			if (ok) {
				if (!filePath.delete()) {
					RxLogWriter.LOG.info("Failed to delete solanna image file:"+path);
				}
			}
		}
		else
			RxLogWriter.LOG.info("Solanna image == NULL:"+path);

	}	
	
	/**
	 * Returns true when no patient is selected; the error dialog is queued on the event thread, so
	 * this can be called from any thread.
	 */
	protected boolean complainIfNoPatient() {
		if (m_CPatient == null)
		{
			RxLogWriter.LOG.info("No patient selected, complain");
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_SOLANNA_SAVE_NO_PATIENT,
					RxText.E_ERROR, JOptionPane.ERROR_MESSAGE));
			return true;
		}

		return false;
	}
	protected CPatient findPatientForVideo(String patientID) {
		// IDs are compared as decimal strings, so the ID "42" matches person 42; the current
		// patient is checked before the previous one.
		if (m_CPatient != null && Integer.toString(m_CPatient.getPersonID()).equalsIgnoreCase(patientID)) {
			return m_CPatient;
		}
		if (m_prevCPatient != null && Integer.toString(m_prevCPatient.getPersonID()).equalsIgnoreCase(patientID)) {
			return m_prevCPatient;
		}
		return null;
	}
	
    protected void sendRomexisError(LocalUnit unit, ILocalRomexisCameraEvent.ErrorCode errorCode) {
        // A null unit is ignored, so callers need not check connection state first.
        if (unit == null) return;
        unit.sendRomexisEvent(unit.createLocalRomexisCameraEventBuilder()
            .setError(errorCode)
            .build());
    }
    /**
     * Converts to decimal megabytes by truncation, except that any positive size below 1 MB
     * reports 1. Negative input is returned unchanged, and 0 stays 0; for example 2,999,999 gives
     * 2 and 999,999 gives 1.
     */
    private static long bytesToMegs(long bytes) {
    	 if(bytes < 0) {
    		 return bytes;
    	 }
    	 long bytesMB;
    	 bytesMB = bytes / 1000000;
    	 if (bytes > 0 && bytesMB == 0) {
    		 bytesMB = 1;
    	 }
    	 return bytesMB;
    }
	@Override
	public void addOverviewPanel(JPanel panel) {
		// Only ImgOverviewPanel2 instances are kept; other panels are logged and ignored. The list
		// is created on first use.
		if (panel instanceof ImgOverviewPanel2) {
			RxLogWriter.LOG.debug("XRayModule:addOverviewPanel:adding:"+panel);
			if (m_OverviewPanels == null) {
				m_OverviewPanels = new LinkedList<ImgOverviewPanel2>();
			}
			m_OverviewPanels.add((ImgOverviewPanel2)panel);
		} else {
			RxLogWriter.LOG.debug("XRayModule:addOverviewPanel:unable to add:"+panel);
		}
	}
	/**
	 * Covers two cases: a callback for units that connect later and an immediate check for a unit
	 * already connected at start. In both, the field is swapped under the lock and the listener is
	 * added only when the unit actually changed, so a unit never gets the same listener twice.
	 */
	private void registerPairedUnitListener(IRxApplication app, ILocalUnitEventListener listener)
	{
		app.addAppListener(new RxAppListenerAdapter()
		{
			@Override
			public void dentalUnitConnected(LocalUnit unit)
			{
				if (unit == null)
				{
					return;
				}
				synchronized (m_listenedUnitLock)
				{
					if (m_listenedUnit != null && m_listenedUnit == unit)
					{
						RxLogWriter.LOG.info("XRayModule : Already connected to this unit");
						return;
					}
					m_listenedUnit = unit;
					RxLogWriter.LOG.info("XRayModule : Connected dynamically to dental unit "+m_listenedUnit.getUnitName());
				}
				// Adding the listener and reporting status happen after the lock is released, so
				// they do not block other connection callbacks.
				m_listenedUnit.addEventListener(listener);
				sendCurrentSolannaVisionCameraStatus(m_listenedUnit); //Tell this listener intracam status
			}
		});

		// In case that some device is already connected on application start, check it manually
		LocalUnit currentlyConnectedUnit = app.getConnectedUnit();
		if (currentlyConnectedUnit != null)
		{
			boolean changed = false;
			synchronized (m_listenedUnitLock)
			{
				if (m_listenedUnit != currentlyConnectedUnit)
				{
					changed = true;
					m_listenedUnit = currentlyConnectedUnit;
					RxLogWriter.LOG.info("XRayModule : Connected immediately to dental unit "+m_listenedUnit.getUnitName());
				} else
				{
					RxLogWriter.LOG.info("XRayModule : Already connected to dental unit "+m_listenedUnit.getUnitName());
				}
			}
			if (changed)
			{
				m_listenedUnit.addEventListener(listener);
				sendCurrentSolannaVisionCameraStatus(m_listenedUnit); //Tell this listener intracam status
			}
		}
	}
	/**
	 * Reports status only when a starter exists, by feeding it a CONNECTION_ESTABLISHED event for
	 * the listened unit; I/O and starter errors are logged rather than thrown.
	 */
	private void sendCurrentSolannaVisionCameraStatus(LocalUnit listenedUnit) {		
		if (listenedUnit == null)
			return;
		try {
			if(m_solannaStarter != null)
			{
				m_solannaStarter.handleUnitEvent(m_listenedUnit, new LocalUnitEvent(LocalUnitEvent.Types.CONNECTION_ESTABLISHED));
			}
		} catch (IOException | SolannaStarterException e1) {
			RxLogWriter.LOG.info("Error sending camera status: " + e1.toString(), e1);
		}
	}

	@Override
	public void onImageUpdated(CDecodedImage image) {
		// Refreshes the overviews first, then loads stored second-opinion annotations for the
		// image and pushes them to every open frame. Every frame then clears its object browser
		// and redraws its overview image, so m_ImageFrames must not be null here.
		setOverviewImages(false);
		JsonGetAnnotationsResponse jsonGetAnnotationsResponse = SecondOpinionTools.loadSecondOpinionAnnotations(m_ImagingProxy, image.getCImage());
		if (jsonGetAnnotationsResponse != null) {
			List<JsonAnnotation> annotations = jsonGetAnnotationsResponse.getResult().getJsonAnnotations();
			List<JsonToothPart> toothParts = jsonGetAnnotationsResponse.getResult().getToothParts();
			m_ImageFrames.forEach(f -> f.setSecondOpinionAnnotations(annotations, toothParts, image, true));
		}
		m_ImageFrames.forEach(f -> f.updateAnnotationObjectBrowser(null));
		m_ImageFrames.forEach(f -> f.refreshOverViewImage());
	}

	@Override
	public void onImageInserted(CDecodedImage image) {
		addImage(image);
	}

	@Override
	public void onImageThumbnailUpdated(CDecodedImage image) {
		setOverviewImages(false);
	}
	private TwainSource findTwainSourceForIntracam() {
		// Returns the first stored source whose setting 5 (default 0), read as a
		// TwainSettingBitField, has bit 2 set. The sources come from a HashSet, so if several
		// match, which one is returned is unspecified; null means none match.
		HashSet<TwainSource> sources = TwainSource.getTwainSourcesFromDb();
		for (TwainSource ts : sources) {
			int value = ts.getIntSetting(5, 0);
			TwainSettingBitField f = new TwainSettingBitField(value);
			if (f.getBit(2)) {
				return ts;
			}
		}
		return null;
	}
	private boolean fileExists(String filename) {
		File f = new File(filename);
		return f.exists(); 
	}
	@Override
	public void countDownTheLatch(int imageType) {
		// The image type is ignored; each call counts the senders latch down once, or does nothing
		// if no latch exists.
		if (m_secondOpinionSendersLatch != null) {
			m_secondOpinionSendersLatch.countDown();
		}
	}
	public void countDownReceiversLatch() {
		if(m_secondOpinionReceiversLatch != null) {
			m_secondOpinionReceiversLatch.countDown();
		}
	}
	public void resetSecondOpinionErrorsList() {
		// Must run before any registerSecondOpinionError call in a run, because that method adds
		// to this list directly.
		m_listOfSecondOpinionErrors = new ArrayList<SecondOpinionError>();
	}
	@Override
	public void registerSecondOpinionError(CImage image) {
		m_listOfSecondOpinionErrors.add(new SecondOpinionError(image));
	}
	public void publishSecondOpinionErrorList() {
		// Nothing is shown when no errors were recorded or the list was never created.
		if(m_listOfSecondOpinionErrors == null || m_listOfSecondOpinionErrors.isEmpty()) {
			return;
		}
		boolean thereArePermissionsOrConnectionIssues = false;
		StringBuffer messageToShow = new StringBuffer();
		for(SecondOpinionError secOpinError : m_listOfSecondOpinionErrors) {
			// The first permission or connection error stops the scan and replaces all detail with
			// the single permissions message; otherwise each error's message goes on its own line.
			if(secOpinError.isPermissionsOrConnectionError()) {
				thereArePermissionsOrConnectionIssues = true;
				break;
			}else {
				messageToShow.append(secOpinError.getMessage() + "\r\n");
			}
		}
		if(thereArePermissionsOrConnectionIssues) {
			JOptionPane.showMessageDialog(this, ResImg.L_TB_H_PSO_PERMISSIONS, "Second Opinion", JOptionPane.ERROR_MESSAGE);
		}else {
			JOptionPane.showMessageDialog(this, ResImg.L_TB_H_PSO_ERRORS_AT_PROCESSING + ":" + "\r\n" + messageToShow.toString(), "Second Opinion", JOptionPane.ERROR_MESSAGE);
		}
	}
	public void initializeCountDownLatchReceivers(int numOfImages) {
		// Each receiver must call countDownReceiversLatch once; a count of 0 makes the await
		// return at once.
		m_secondOpinionReceiversLatch = new CountDownLatch(numOfImages);
	}
	public void awaitReceiversLatch(long timeout, TimeUnit timeunit) {
		try {
			if (m_secondOpinionReceiversLatch != null) {
				// Returns after the timeout even if some receivers have not finished; an
				// interruption is logged and the method returns normally.
				m_secondOpinionReceiversLatch.await(timeout, timeunit);
			}
		} catch (InterruptedException e) {
			RxLogWriter.LOG.error("InterruptedException when waiting for the receivers threads at the countdownlatch", e);
		}
	}
	private void showMessageOfNonSupportedImageType (CDecodedImage cdimage) {
		// Shows the unsupported-image message with the image's type and exposure date, so the user
		// can tell which image was rejected.
		String textToShow = ResImg.L_TB_H_PSO_ERRORS_NON_SUPPORTED + "\r\n" +  ImagingLabels.L_ImageType +  ": " + ImageTools.getImageTypeString(cdimage.getCImage()) + "   " + ResBase.L_EXPOSURE_DATE + ": " + cdimage.getImageDateTime() + "\r\n";
		JOptionPane.showMessageDialog(this, textToShow, "Second Opinion", JOptionPane.ERROR_MESSAGE);
	}
}
