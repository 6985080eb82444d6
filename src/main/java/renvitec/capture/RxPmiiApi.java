/*
 * Runs an image capture session through the PmiiWrapper singleton and stores each returned image
 * in the imaging backend or the 3D module. The constructor initializes the wrapper once. capture()
 * then builds CaptureOptions, optionally preloads an existing study as a template and raw frames,
 * and sends an MPPS N-CREATE. It blocks until the capture future and every queued storing task
 * finish, then sends the MPPS N-SET. Each image callback is queued on a single-thread executor
 * that checks the patient, converts the image to CImages, adds general info, preprocesses frames
 * and stores them, collecting results in savedImages. The public fields, especially app and
 * cPatient, must be assigned before capture() is called.
 */
package renvitec.capture;

import com.taltalor.pmiiwrapper.CaptureOptions;
import com.taltalor.pmiiwrapper.EnabledFeature;
import com.taltalor.pmiiwrapper.PersonInfo;
import com.taltalor.pmiiwrapper.PmiiDevice;
import com.taltalor.pmiiwrapper.PmiiWrapper;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.image.Dataset;
import com.taltalor.pmiiwrapper.image.FrameTraits;
import com.taltalor.pmiiwrapper.image.FrameTraitsMetadata;
import com.taltalor.pmiiwrapper.image.ImageKind;
import com.taltalor.pmiiwrapper.image.PmiiImage;
import com.taltalor.pmiiwrapper.image.Proscanner2FrameTraits;
import com.taltalor.pmiiwrapper.utils.PmiiDateTimeFormatter;
import com.taltalor.pmiiwrapper.xml.options.CuiWindowConfig;
import com.taltalor.pmiiwrapper.xml.options.InitializeOptions;
import com.taltalor.pmiiwrapper.xml.options.IntraTemplateConfig;
import com.taltalor.pmiiwrapper.xml.options.TemplateRow;
import com.taltalor.pmiiwrapper.xml.options.TemplateSlot;
import com.taltalor.pmiiwrapper.xml.options.WindowPosition;
import com.taltalor.pmiiwrapper.xml.options.WindowSize;
import com.taltalor.pmiiwrapper.xml.results.UnsavedScanJob;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;

import renvitec.module.XRayModule;

import static ralradex.tools.RxLogWriter.LOG;
import ralradex.tools.RxRes;
import ralradex.tools.RxTimeTools;
import ralradex.types.RomexisVersion;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import valroro.pmdicom.MppsSenderThread;
import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

import sellemex.iclient.I3DImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.ImageLayout;
import sellemex.types.ToothMask;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.melmetra.Device;

public class RxPmiiApi {
	/**
	 * Static, so all instances share it; every constructor reassigns it from getInstance(), and
	 * the static exit() shuts it down for all of them.
	 */
	private static PmiiWrapper pmiiWrapper;
	
	/**
	 * Filled by the storing executor's thread during capture; read through getSavedImages() and
	 * replaced by clear().
	 */
	protected LinkedList<CImage> savedImages = new LinkedList<CImage>();

    public IImagingProxy imagingProxy;
    public CPatient cPatient;
    public CUser cUser;	
    public CWorklistEntry worklistEntry;  
    public CSeries cSeries;
    public boolean isPregnant;
    public I3DImagingServices xrayModule3D;
    public XRayModule xrayModule2D;
    public Device clientWorkstation;
    public Frame frame;
    /**
     * Passed to the wrapper as the parent window handle during initialization.
     */
    private Long handle;
	private IResourceProxy resourceProxy;
	public IRxApplication app;
	private MppsSenderThread m_MppsSenderThread;
	private PerformedProcedureStep m_PerformedProcedureStep;
	private CDicomAe m_CAe;
	/**
	 * Assigned only in initMpps, and only when DICOM is licensed and a worklist entry exists;
	 * otherwise it keeps whatever value an earlier capture on this instance left.
	 */
	private boolean m_MppsEnabled = false;
	/**
	 * Holds the study passed to capture() while it runs and is reset to null once capture and
	 * storing are done.
	 */
	private CStudy currentStudy = null;

	/**
	 * One worker thread, so images are converted and stored one at a time in the order their
	 * callbacks queued them. The thread is a daemon, so a pending store does not keep the JVM
	 * alive.
	 */
	private final ExecutorService imageStoringExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override 
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}
	}); 

	/**
	 * Initialization runs during construction, so a wrapper loading or initialization failure is
	 * thrown from the constructor and no instance is created.
	 */
	public RxPmiiApi(Long handle, IResourceProxy resourceProxy) throws PmiiApiLoadingException, PmiiCaptureException {
		this.handle = handle;
		this.resourceProxy = resourceProxy;
		pmiiWrapper = PmiiWrapper.getInstance();
		pmiiWrapper.initialize(Optional.of(getInitializeOptions()));
		LOG.info("PMII API initialized");
	}

	/**
	 * Prefers the application's resource language and falls back to the default locale's language,
	 * both lower-cased; null means neither is available, and the capture UIs then get no language
	 * setting.
	 */
	private String getRomexisUiLanguage() {
		String language = RxRes.getLanguage();	
		if (language != null) {
			return language.toLowerCase();
		} else {
			Locale locale = Locale.getDefault();
			language = locale.getLanguage();
			if (language != null && !language.isEmpty()) {
				return language.toLowerCase(); // ISO 639 language code, e.g. "fi" and "en"
			} else {
				return null;
			}
		}
	}

	/**
	 * Both capture UI configs get the same theme string and, when known, the UI language; only the
	 * Proscanner2 options are explicitly enabled here.
	 */
	private InitializeOptions getInitializeOptions() {
		InitializeOptions initializeOptions = new InitializeOptions();
		initializeOptions.parentWindowHandle = handle;
		RomexisVersion romexisVersion = new RomexisVersion();
		initializeOptions.applicationInfo = "Romexis " + romexisVersion.getFullVersion();

		InitializeOptions.Proscanner2Options proscanner2Options = new InitializeOptions.Proscanner2Options();
		proscanner2Options.enabled = true;
		InitializeOptions.CaptureUi proscanner2CaptureUi = new InitializeOptions.CaptureUi();
		proscanner2CaptureUi.theme = "romexis6";

		InitializeOptions.VisoOptions visoOptions = new InitializeOptions.VisoOptions();
		InitializeOptions.CaptureUi visoCaptureUi = new InitializeOptions.CaptureUi();
		visoCaptureUi.theme = "romexis6";

		String romexisUiLanguage = getRomexisUiLanguage();
		if (romexisUiLanguage != null) {
			proscanner2CaptureUi.language = romexisUiLanguage;
			visoCaptureUi.language = romexisUiLanguage;
		}
		proscanner2Options.captureUiConfig = proscanner2CaptureUi;
		visoOptions.captureUiConfig = visoCaptureUi;
		initializeOptions.proscanner2Options = proscanner2Options;
		initializeOptions.visoOptions = visoOptions;
		return initializeOptions;
	}

	/** Start capturing images from the device. */
	public void capture(PmiiDevice device, CStudy cstudy, CImagingPlan cimagingplan, Dimension cuiWindowSize, Point cuiWindowPosition) throws PmiiApiLoadingException, PmiiCaptureException {
		// VISO captures need the "3D" module initialized before capture begins, because volumes
		// are later inserted through xrayModule3D.
		if (device == PmiiDevice.VISO) {
			app.ensureModuleInited("3D", true);
		}
		
		// MPPS state (series, procedure step, AE) must exist before sendMppsCreateMessage runs
		// below.
		initMpps(device);
		
		CaptureOptions captureOptions = getCaptureOptions(device);
		captureOptions.cuiWindowConfig = new CuiWindowConfig();
		captureOptions.cuiWindowConfig.size = new WindowSize(cuiWindowSize);
		// The size comes from the caller, while the position is always fixed at 0,0.
		captureOptions.cuiWindowConfig.position = new WindowPosition(0, 0); 

		currentStudy = cstudy;
		// Receives one raw pixel buffer per preloaded study frame, in the same order as the
		// dataset's frames, so that each frame.index points at its buffer.
		ArrayList<byte[]> buffers = new ArrayList<byte[]>();
		
		if (cstudy != null) {
			IntraTemplateConfig intraTemplateConfig = new IntraTemplateConfig();

			// Layout type 2 swaps rows and columns. This flag must be set before
			// setStudyLayoutToIntraTemplateConfig, which reads it when looking up template images.
			if (cstudy.getCTemplate().getTemplate().getLayoutType() == 2) {
				intraTemplateConfig.reverseRowCol = true;
			} 
			else {
				intraTemplateConfig.reverseRowCol = false;
			}

			intraTemplateConfig.templateName = generateTemplateNameFromStudy(cstudy);
			setStudyLayoutToIntraTemplateConfig(intraTemplateConfig, cstudy);
			// Returns null when no study image could be turned into a raw frame; the capture then
			// uses the template without preloaded data.
			captureOptions.dataset = generateStudyDatasetAndFillBuffers(cstudy, buffers);
			LOG.info("TemplateConfig.rows.size == " + intraTemplateConfig.rows.size() );
			captureOptions.intraTemplateConfig = intraTemplateConfig;
		}
		
		// Collects one future per image callback so the join below can wait until every image has
		// been stored.
		ArrayList<CompletableFuture<Void>> storingFutures = new ArrayList<CompletableFuture<Void>>();

		
		try {
			sendMppsCreateMessage();
			
			CompletableFuture<Void> captureFuture;
			if (cstudy != null) {
				if (captureOptions.dataset != null) {
					// Each captured image is queued for storing instead of being stored in the
					// callback; the returned future is recorded for the later join.
					captureFuture = pmiiWrapper.captureWithData(v -> storingFutures.add(addImageStoringToExecutor(v, captureOptions)), captureOptions, buffers);
				} else {
					captureFuture = pmiiWrapper.capture(v -> storingFutures.add(addImageStoringToExecutor(v, captureOptions)), captureOptions);
				}
			} else {
				captureFuture = pmiiWrapper.capture(v -> storingFutures.add(addImageStoringToExecutor(v, captureOptions)), captureOptions);
			}
	
			// Blocks until the device session ends. Interruption or a failed capture is only
			// logged, and execution still falls through to clear the study and send the N-SET.
			captureFuture.get();
			LOG.info("All images captured");
			// Waits only after capture completes, so that storing tasks queued from the last
			// callbacks are included before "All images stored" is logged.
			CompletableFuture.allOf(storingFutures.toArray(new CompletableFuture[storingFutures.size()])).join();
			LOG.info("All images stored");
			// Only Proscanner2 sessions are checked for unsaved scan jobs; a non-empty list
			// triggers a warning dialog on the caller's thread.
			if (device.equals(PmiiDevice.PROSCANNER2)) {
				LOG.info("Checking for unsaved scans...");
				ArrayList<UnsavedScanJob> unsavedScanJobs = pmiiWrapper.getUnsavedScansJobs();
				if (!unsavedScanJobs.isEmpty()) {
					infoUserOfUnsavedScanJobs(unsavedScanJobs);
				} else {
					LOG.info("No unsaved scans");
				}
			}
		} catch (InterruptedException | ExecutionException e) {
			LOG.error("Failed to capture images", e);
		}
		
		// The study reference is cleared before the asynchronous N-SET sender starts, and this
		// also happens after a caught capture failure.
		currentStudy = null;
		sendMppsSetMessage();
	}
	

	
	/**
	 * MPPS is enabled only when feature 108 is licensed, a worklist entry is set and general
	 * setting 192 equals 1. When enabled, it resolves the MPPS AE and creates a fresh series with
	 * a UID generated from the patient ID and the current date and time. It also creates an empty
	 * performed procedure step, so cPatient must be non-null in that case.
	 */
	private void initMpps(PmiiDevice device) {
		boolean isDicomLicensed = app.isFeatureLicensed(108);
		if (isDicomLicensed && worklistEntry != null) {
			m_MppsEnabled = (RxSettings.getGN(192, 0) == 1);
		}
		if (m_MppsEnabled) {
			m_CAe = DbTools.getDicomAE(imagingProxy, frame, 191, "DICOM MPPS");
			String generateUID = DicomTools.generateUID(cPatient.getPersonID());
			
			Series series = new valroro.types.Series();
			series.setSeriesNumber(10); // SeriesNumber
			if (currentStudy != null) {
				series.setStudyID(currentStudy.getStudy().getStudyID());
			}
			series.setSeriesInstanceUID(generateUID); 
			
			int date = RxTimeTools.getDateInt();
			int time = RxTimeTools.getTimeInt();
			series.setSeriesDate(date);
			series.setSeriesTime(time);
			
			// The series modality follows the device: VISO gives CT, PROSCANNER2 gives IO, and any
			// other device gives OT.
			switch (device) {
			case VISO:
				// CT
				series.setModality("CT");
				break;
			case PROSCANNER2:
				// Intra oral
				series.setModality("IO");
				break;
			default:
				series.setModality("OT"); // OT = other
				break;
			}		

			// cSeries is later filled by addGeneralImageInfo with every stored image of this
			// capture.
			cSeries = new CSeries(series);
			m_PerformedProcedureStep = new PerformedProcedureStep();
		} 
	}
	
	/** Sends MPPS N-CREATE message (if MPPS is enabled). */
	private void sendMppsCreateMessage() {
		// Any sender thread left from a previous message is interrupted before a new N-CREATE
		// sender is created.
		if (m_MppsSenderThread != null) {
			m_MppsSenderThread.interruptThread();
		}
		if (m_MppsEnabled) {	
			// Failures are logged and swallowed, so capture proceeds even when the MPPS message
			// cannot be started.
			try {
				LOG.info("MPPS N-CREATE message will be sent.");
				m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, m_PerformedProcedureStep, cPatient, worklistEntry, currentStudy, cSeries, clientWorkstation.getDeviceID(), m_CAe);
				m_MppsSenderThread.startThread(imagingProxy); 
			} catch (Exception ex) {
				LOG.catching(ex);
			}
		} 
	}

	/**
	 * Does not block the caller. A background thread polls every 300 ms until the N-CREATE sender
	 * stops running, and only if the create succeeded starts an N-SET sender with the same
	 * procedure step, series and AE. Nothing is sent when no create sender was ever started.
	 */
	private void sendMppsSetMessage() {
		if (m_MppsEnabled && m_MppsSenderThread != null) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						while (m_MppsSenderThread.isRunning()) {
							Thread.sleep(300);
						}
						synchronized (m_MppsSenderThread) {
							if (m_MppsSenderThread.getCreateOK()) {
								m_MppsSenderThread.interruptThread();
								LOG.info("MPPS N-SET message will be sent.");
								m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, m_PerformedProcedureStep, cPatient, worklistEntry, currentStudy, cSeries, clientWorkstation.getDeviceID(), m_CAe);
								m_MppsSenderThread.startThread(imagingProxy);
							}
						}
					} catch (Exception ex) {
						LOG.catching(ex);
					}
				}
			});
			thread.start();
		} 
	}

	/**
	 * Turns the study's existing decodable grayscale images into raw frames so they can be passed
	 * to captureWithData. Each frame's index is its position in both dataset.frames and buffers.
	 * Returns null when no frame was produced.
	 */
	private Dataset generateStudyDatasetAndFillBuffers(CStudy cstudy, ArrayList<byte[]> buffers) {
		Dataset studyDataset = new Dataset();
		studyDataset.estimateItemCount = -1;
		studyDataset.currentItemCount = 0;
		studyDataset.isReprocessed = false;
		studyDataset.kind = "frame";
		studyDataset.frames = new ArrayList<com.taltalor.pmiiwrapper.image.Frame>();
		studyDataset.frameTraits = new FrameTraits();
		studyDataset.frameTraits.frameTraitsMetadata = new FrameTraitsMetadata();
		studyDataset.frameTraits.frameTraitsMetadata.patientId = Integer.toString(cPatient.getPersonID());
		studyDataset.frameTraits.frameTraitsMetadata.scannerName = "";
		studyDataset.frameTraits.frameTraitsMetadata.scannerSerialNo = "";
		int frameIndex = 0; // running index for passing in a raw frame
		int expectedImageCount = 0;
		for (CTemplateImage cTempImg : cstudy.getCTemplateImages()) {
			expectedImageCount += cTempImg.getCStudyImages().size();
			 // The images of each template slot are visited from the last list entry to the first,
			 // and frames are numbered in that visiting order.
			 for (int imgIndex = cTempImg.getCStudyImages().size() - 1; imgIndex >= 0; imgIndex--) {
				CStudyImage cStudyImg = (CStudyImage) cTempImg.getCStudyImages().get(imgIndex);
				if (cStudyImg.getCDecodedImage() != null) {		
					BufferedImage origImage = cStudyImg.getCDecodedImage().getOrigImage();
					// getImage() is called only for its decoding side effect, after which the
					// original image is read again.
					if (origImage == null) {
						// decode the image and try again
						cStudyImg.getCDecodedImage().getImage();
						origImage = cStudyImg.getCDecodedImage().getOrigImage();
					}
					if (origImage != null) { 
						byte[] buffer = null;
						// 8-bit gray pixels are copied directly. 16-bit gray pixels are split
						// little-endian, so 0x1234 becomes bytes 0x34, 0x12. Any other image type
						// is skipped and does not count toward currentItemCount.
						if (origImage.getType() == BufferedImage.TYPE_BYTE_GRAY) {
							buffer = ImageTools.getArray8(origImage);
						} else if (origImage.getType() == BufferedImage.TYPE_USHORT_GRAY) {
							short[] buffer2 = ImageTools.getArray16(origImage);
							buffer = new byte[buffer2.length * 2];
							for (int ii = 0; ii < buffer2.length * 2; ii += 2) {
								buffer[ii + 1] = (byte) (buffer2[ii / 2] >>> 8);
								buffer[ii] = (byte) (buffer2[ii / 2]);
							}
						} else {
							continue;
						}
						if (buffer != null) {
							buffers.add(buffer);	
							com.taltalor.pmiiwrapper.image.Frame frame = new com.taltalor.pmiiwrapper.image.Frame();
							frame.width = origImage.getWidth();
							frame.height = origImage.getHeight();
							frame.dataSizeInBytes = buffer.length;
							frame.index = frameIndex;
							frame.datatype = "uint16";
							frame.imageFormat = "raw";
							frame.proscanner2FrameTraits = new Proscanner2FrameTraits();
							// Links the frame to the template slot that has the same exposure
							// order, matching the slotNumber written in
							// setStudyLayoutToIntraTemplateConfig.
							frame.proscanner2FrameTraits.slotNumber = cTempImg.getExposureOrder(); 
							frame.proscanner2FrameTraits.backsideExposed = false;
 							ImageAttrib imageComment = cStudyImg.getCDecodedImage().getCImage().getAttrib(2);
							frame.proscanner2FrameTraits.comment = (imageComment != null) ? imageComment.getStringValue() : "";
							// Combines the image's updated date and time into one calendar value,
							// then joins its date and time strings with a 'T' separator.
							Calendar updatedDateTimeCalendar = RxTimeTools.longToCalendar(RxTimeTools.dateTimeToLong( 
									cStudyImg.getCDecodedImage().getCImage().getUpdatedDate(), 
									cStudyImg.getCDecodedImage().getCImage().getUpdatedTime()));
							frame.proscanner2FrameTraits.dateTimeIso = String.format("%sT%s", RxTimeTools.getDateString(updatedDateTimeCalendar), 
									RxTimeTools.getTimeString(updatedDateTimeCalendar));							frame.proscanner2FrameTraits.jobId = -1;
							// The stored image ID is sent as the text "imageId=<id>".
							frame.proscanner2FrameTraits.imageId = String.format("imageId=%d", cStudyImg.getStudyImage().getImageID());
							ImageInfo imageInfo = cStudyImg.getCDecodedImage().getImageInfo();
							if (imageInfo != null) {
								frame.proscanner2FrameTraits.mirrorYaxis = imageInfo.getIsMirrored() > 0;
								frame.proscanner2FrameTraits.rotationAngleDegree = imageInfo.getRotationAngle();
							}
							String voltageString = cStudyImg.getCDecodedImage().getCImage().getVoltage(false);
							if (voltageString != null && !voltageString.isEmpty()) {
								// Exposure values are copied only when present; a non-numeric
								// string throws NumberFormatException out of capture() before the
								// device session starts.
								frame.proscanner2FrameTraits.kv =  Double.parseDouble(voltageString);  
							}
							String currentString = cStudyImg.getCDecodedImage().getCImage().getCurrent(false);
							if (currentString != null && !currentString.isEmpty()) {
								frame.proscanner2FrameTraits.ma =  Double.parseDouble(currentString);  
							}
							String expTimeString = cStudyImg.getCDecodedImage().getCImage().getExpTime(false);
							if (expTimeString != null && !expTimeString.isEmpty()) {				
								// The parsed value is multiplied by 1000 and truncated, so "0.125"
								// gives 125.
								frame.proscanner2FrameTraits.exposureTimeMs =  (int)(1000.0 * Double.parseDouble(expTimeString));  
							}
							String dapString = cStudyImg.getCDecodedImage().getCImage().getDAP(false);
							if (dapString != null && !dapString.isEmpty()) {
								frame.proscanner2FrameTraits.dap =  Double.parseDouble(dapString);  
							}
							frame.proscanner2FrameTraits.plateSerialNo = cStudyImg.getCDecodedImage().getCImage().getStringParam(500);
							frame.proscanner2FrameTraits.plateSize = "s2";
							frame.proscanner2FrameTraits.toothMap = "default_human";
							if (imageInfo != null) {
								// Adds the FDI tooth numbers selected in the image's tooth mask.
								frame.proscanner2FrameTraits.teeth.addAll( 
										getToothNumbersFromToothSelection(ToothMask.selectionFromToothMask(imageInfo.getToothMask())));
							}
							studyDataset.frames.add(frame);
							frameIndex++;
							studyDataset.currentItemCount++;
						}
					}
				}
			}
		}
		// Example: a study with 4 images, one of them in RGB, yields 3 frames; 3 is returned and a
		// warning reports 4 expected.
		studyDataset.returnedItemCount = studyDataset.currentItemCount;		
		if (studyDataset.currentItemCount > 0) {
			if (studyDataset.currentItemCount < expectedImageCount) {
				LOG.warn("Unexpected number of images in a study. Expected " + expectedImageCount + " images, got "  + studyDataset.currentItemCount);
			}
			return studyDataset;
		}
		return null;
	}

	/*
	 * Extracts template information based on layout, rotation, horizontal alignment, vertical alignment and tooth positions IDs. Then
	 * adds the extracted template information to the given intraTemplateConfig object.
	 */
	private void setStudyLayoutToIntraTemplateConfig(IntraTemplateConfig intraTemplateConfig, CStudy cstudy) throws PmiiCaptureException {
		ImageLayout imgLayout = ImageLayout.fromTemplate(cstudy.getCTemplate());
		// layout[i] is the number of slots in row i. Rows and slots are appended, so
		// intraTemplateConfig is expected to start with no rows.
		int[] layout = imgLayout.getLayout();
		int maxActualSlotNumber = 0;

		for (int ii = 0; ii < layout.length; ii++) {
			intraTemplateConfig.rows.add(new TemplateRow());
			for (int jj = 0; jj < layout[ii]; jj++) {
				intraTemplateConfig.rows.get(ii).slots.add(new TemplateSlot());
				TemplateSlot slot = intraTemplateConfig.rows.get(ii).slots.get(jj);
				CTemplateImage templateImage;
				if (intraTemplateConfig.reverseRowCol) {
					// The template is addressed with 1-based row and column numbers; in reversed
					// layouts the loop row becomes the template column.
					templateImage = cstudy.getCTemplate().getImageByRowAndCol(jj+1, ii+1);
				} else {
					templateImage = cstudy.getCTemplate().getImageByRowAndCol(ii+1, jj+1);
				}
				slot.rotationDeg = templateImage.getOrientation();
				slot.hidden = templateImage.isVoid();
				slot.slotNumber = templateImage.getExposureOrder();
				// Only visible slots raise the maximum, so that hidden slots can be renumbered
				// after it below.
				if (!slot.hidden && slot.slotNumber > maxActualSlotNumber) {
					maxActualSlotNumber = slot.slotNumber;
				}
				switch (templateImage.getTemplateImage().getAlignmentX()) {
					case 0:
						slot.horizontalAlignment = "middle";
						break;
					case 1:
						slot.horizontalAlignment = "left"; 
						break;
					case 2:
						slot.horizontalAlignment = "right";
						break;
					default:
						// An unknown alignment code throws, which aborts capture() before any MPPS
						// message or device capture starts.
						throw new PmiiCaptureException("Unknown template image horizontal alignment.");
				}
				switch (templateImage.getTemplateImage().getAlignmentY()) {
					case 0:
						slot.verticalAlignment = "middle";
						break;
					case 1:
						slot.verticalAlignment = "top";
						break;
					case 2:
						slot.verticalAlignment = "bottom";
						break;
					default:
						throw new PmiiCaptureException("Unknown template image vertical alignment.");
				}
				slot.toothPositions.addAll(
						getToothNumbersFromToothSelection(ToothMask.selectionFromToothMask(templateImage.getToothMask())));
			}
		}
		// hidden slots get numbers after the highest visible slot number
		for (TemplateRow row : intraTemplateConfig.rows) {
			for (TemplateSlot slot: row.slots) {
				if (slot.hidden) {
					// Example: with visible slots 1 to 3 and two hidden slots, the hidden ones
					// become 4 and 5 in row-then-slot order.
					maxActualSlotNumber++;
					slot.slotNumber = maxActualSlotNumber;
				}
			}
		}
	}
	
	/**
	 * A study with ID 0 is named by its template description alone. Otherwise the name is the
	 * description, formatted study date and comment joined by spaces; a null comment becomes empty
	 * and leaves a trailing space.
	 */
	private static String generateTemplateNameFromStudy(CStudy cstudy) {
		if (cstudy.getStudyID() == 0) {
			return cstudy.getCTemplate().getDescription();
		}
		String studyComment = "";
		if (cstudy.getStudy().getStudyComment() != null) {
			studyComment = cstudy.getStudy().getStudyComment();
		}
		return String.format("%s %s %s", cstudy.getCTemplate().getDescription(), 
				RxTimeTools.formatDate(cstudy.getStudy().getStudyDate()), studyComment);
	}
	
	/**
	 * Each selected index is mapped to its FDI label and parsed as an integer. Labels that do not
	 * parse are logged and left out, so the result may be shorter than the number of selected
	 * teeth.
	 */
	private ArrayList<Integer> getToothNumbersFromToothSelection(boolean[] toothSelection) {
		ArrayList<Integer> toothNumbers = new ArrayList<Integer>();
		for (int kk = 0; kk < toothSelection.length; kk++) {
			if (toothSelection[kk]) {
			String toothNumber = ToothMask.toothLabelFDI(kk, false);
				try {
					toothNumbers.add(Integer.parseInt(toothNumber.trim()));
				} catch (NumberFormatException ex) {
					LOG.error("Failed to parse tooth number: " + ex.getMessage());
				}
			}
		}
		return toothNumbers;
	}

	
	private CaptureOptions getCaptureOptions(PmiiDevice device) {
		CaptureOptions captureOptions = new CaptureOptions();
		if (device == PmiiDevice.PROSCANNER2) {
			captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_FRAME);
			captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_INTRAORAL);
			int[] pmiiApiVersion = pmiiWrapper.getInterfaceVersion();
			// The exposure-values feature requires interface version 1.7 or newer: [1,7] and [2,0]
			// qualify, [1,6] does not, and a null version never does.
			if (pmiiApiVersion != null && (pmiiApiVersion[0] > 1 || (pmiiApiVersion[0] == 1 && pmiiApiVersion[1] >= 7))){ // PMII API version 1.7 or newer
				captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_INTRAORAL_WITH_EXPOSURE_VALUES);
			}
		} else {
			captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_VOLUME_STITCHED);
			captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_FRAME);
			captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_PROFACE);
		}

		PersonInfo patientInfo = getPatientInfo();
		captureOptions.patientInfo = patientInfo;
		captureOptions.userInfo = getUserInfo();
		captureOptions.device = device;
		// The wrapper is asked to end the session by itself; capture() relies on the capture
		// future completing.
		captureOptions.stopCaptureAutomatically = true;
		return captureOptions;
	}

	/**
	 * Returns null without a patient. An 8-digit birth date is split as yyyymmdd, so 19850314
	 * gives year 1985, month 3, day 14; any other length leaves the birth date unset. The
	 * displayed person ID is chosen by general setting 52 and left unset when null.
	 */
	private PersonInfo getPatientInfo() {
		if (cPatient != null) {
			PersonInfo patientInfo = new PersonInfo();
			patientInfo.firstName = cPatient.getFirstName();
			patientInfo.familyName = cPatient.getLastName();
			patientInfo.databaseId = Integer.toString(cPatient.getPersonID());
			int dateOfBirthAsInt = cPatient.getBirthDateAsInt();
			if (String.valueOf(dateOfBirthAsInt).length() == 8) {
				patientInfo.dateOfBirth = new PersonInfo.PmiiDate();
				patientInfo.dateOfBirth.year = Integer.parseInt(Integer.toString(dateOfBirthAsInt).substring(0, 4));
				patientInfo.dateOfBirth.month = Integer.parseInt(Integer.toString(dateOfBirthAsInt).substring(4, 6));
				patientInfo.dateOfBirth.day = Integer.parseInt(Integer.toString(dateOfBirthAsInt).substring(6, 8));
				patientInfo.formattedBirthDay = RxTimeTools.formatDate(dateOfBirthAsInt);
			}
			patientInfo.planId = cPatient.getAttribString(303);

			int pidUsage = RxSettings.getGN(52, 0);
			String personID = cPatient.getDispID(pidUsage);
			if (personID != null) {
				patientInfo.personId = personID;
			}
			return patientInfo;
		} else {
			return null;
		}
	}
	
	/**
	 * Uses the application's current user rather than the cUser field, and returns null when
	 * nobody is logged in.
	 */
	private PersonInfo getUserInfo() {
		CUser currentUser = this.app.getCurrentUser();
		if (currentUser != null) {
			CPerson person = currentUser.getCPerson();
			PersonInfo userInfo = new PersonInfo();
			userInfo.firstName = person.getFirstName();
			userInfo.familyName = person.getLastName();
			userInfo.planId = person.getAttribString(301);
			userInfo.hasAdminPermissions = currentUser.hasPermission(1);
			return userInfo;
		} else {
			return null;
		}
	}
	
	/**
	 * Runs the patient check and then storeImage on the storing thread. An exception from either
	 * step completes the returned future exceptionally and reaches capture()'s join.
	 */
	public CompletableFuture<Void> addImageStoringToExecutor(PmiiImage image, CaptureOptions captureOptions) {
		return CompletableFuture.runAsync(() -> {
			checkIfCorrectPatient(image, captureOptions); 
			storeImage(image); 
		}, imageStoringExecutor);
	}
	
	/**
	 * A mismatched patient ID in the frame metadata is only logged and the image is still stored.
	 * Null or empty metadata IDs are not compared. cPatient must be non-null here.
	 */
	private void checkIfCorrectPatient(PmiiImage image, CaptureOptions captureOptions) {
		String currentPatientId = Integer.toString(cPatient.getPersonID());
		Dataset dataset = image.getDataset();
		if (dataset != null && dataset.frameTraits != null && dataset.frameTraits.frameTraitsMetadata != null) {
			String metadataPatientId = dataset.frameTraits.frameTraitsMetadata.patientId;
			if (metadataPatientId != null && !metadataPatientId.isEmpty() && !metadataPatientId.equals(currentPatientId)) {
				LOG.warn("Wrong frame patient id! Expected ({}), was ({})", currentPatientId, metadataPatientId);
			}
		}
	}

	/**
	 * Converts one wrapper image into CImages and adds general info to each. In viewer mode frames
	 * are preprocessed but nothing is inserted; every image is only kept in savedImages. Otherwise
	 * volumes go to the 3D module, frames are preprocessed and inserted, blobs are kept as is, and
	 * other kinds are dropped.
	 */
	private void storeImage(PmiiImage pmiiImage) {
		LOG.info("PmiiImage to store: " + pmiiImage.getDataset().getImageKind() + " with index " + pmiiImage.getDataset().index);
		ArrayList<CImage> cimages = PmiiImageToCImages.buildCimages(pmiiImage, xrayModule3D);
		for (CImage cimage : cimages) {
			addGeneralImageInfo(cimage);
		}
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
			if (pmiiImage.getDataset().getImageKind().equals(ImageKind.FRAME)) {
				preprocessFrames(cimages);
			}
			savedImages.addAll(cimages);
			return;
		}
		if (pmiiImage.getDataset().getImageKind().equals(ImageKind.VOLUME)) {
			storeVolumes(cimages);
		}  else if (pmiiImage.getDataset().getImageKind().equals(ImageKind.FRAME)) {
			preprocessFrames(cimages);
			storeFrames(cimages);
		} else if (pmiiImage.getDataset().getImageKind().equals(ImageKind.BLOB)) {
			savedImages.addAll(cimages);
		}
	}

	private void addGeneralImageInfo(CImage cimage) {
		ImageInfo imageInfo = cimage.getImageInfo();
		if (cPatient != null) {
			imageInfo.setPatientID(cPatient.getPersonID());
		}
		if (cUser != null) {
			imageInfo.setUpdatedBy(cUser.getPersonID());
			imageInfo.setOperatorID(cUser.getPersonID());
		}
		// The pregnancy attribute is written only when the flag is set; otherwise the image keeps
		// its existing value.
		if (this.isPregnant) {	
			int patientIsPregranant = 1; //1 = pregnant, 0 = not pregnant
			cimage.replaceAttribute(50, patientIsPregranant);
		}
		if (cUser != null) {
			cimage.replaceAttribute(23, cUser.getPersonID());
		}		

		if (worklistEntry != null) {
			PMDcmTools.addWorklistInfo(cimage, worklistEntry);
		}
		
		PMDcmTools.addWorkstationInfo(cimage);
		
		//SERIES
		if (cSeries != null) {
			CDecodedImage cdimage = new CDecodedImage(cimage);
			cSeries.getSeries().setModality(valroro.tools.DicomTools.getImageModalityByType(cimage.getImageType()));
			cSeries.addImage(cdimage);
		}
	}
	
	/**
	 * Without a 3D module the volumes are dropped. A failed insert is logged and the remaining
	 * volumes are still tried. The raw image is copied onto the result that insertImage returns.
	 */
	private void storeVolumes(ArrayList<CImage> cimages) {
		if (xrayModule3D != null) {
			for (CImage cimage : cimages) {
				LOG.info("Storing 3d image:");
				try {
					CImage savedImage = xrayModule3D.insertImage(cimage);
					savedImage.setRawImage(cimage.getRawImage());
					savedImages.add(savedImage);
				} catch (Exception e) {
					LOG.error("Failed to save volume", e);  
				}
			}
		}
	}

	/**
	 * Frames are inserted only when the proxy, patient and workstation are all set; otherwise they
	 * are skipped and do not reach savedImages.
	 */
	private void storeFrames(ArrayList<CImage> cimages) {
		for (CImage cimage : cimages) {
			LOG.info("Storing 2d image:");
			if (imagingProxy != null && cPatient != null && clientWorkstation != null) {
				insertFrameImage(cimage);
			}
		}
	}
	
	/**
	 * UIDs are generated once per call, so all frames converted from one wrapper image share the
	 * same smart-pan and series UIDs. The study UID comes from the worklist entry when present and
	 * is generated otherwise. Image type 1 is processed as a smart pan and type 2 as a ceph; other
	 * types are left untouched.
	 */
	private void preprocessFrames(ArrayList<CImage> cimages) {
		int randomNumberForIdGeneration = 1;
		String smartPanUid = DicomTools.generateUID(randomNumberForIdGeneration);
		String seriesInstanceUid = DicomTools.generateUID(randomNumberForIdGeneration);
		String studyInstanceUid = null;
		if (worklistEntry != null) {
			studyInstanceUid = worklistEntry.getStudyInstanceUID();
		}
		if (studyInstanceUid == null) {
			studyInstanceUid = DicomTools.generateUID(randomNumberForIdGeneration);
		}
		String studyInstanceUidFinal = studyInstanceUid; //finalize
		for (CImage cimage : cimages) {
			if (cimage.getImageInfo().getImageType() == 1) {
				preprocessSmartPan(cimage);
				setSmartPanProperties(cimage, studyInstanceUidFinal, smartPanUid, seriesInstanceUid);
			} else if (cimage.getImageInfo().getImageType() == 2) {
				preprocessCeph(cimage);
			}
		}
	}
	
	private void preprocessCeph(CImage cimage) {
		int defaultValueForCustomSettings = 0;
		// A value of general setting 1302 above 0 selects the user's custom preprocessing
		// operations; otherwise the fixed operation list is added.
		int customSettingsEnabled = RxSettings.getGN(1302, defaultValueForCustomSettings);
		if (customSettingsEnabled > defaultValueForCustomSettings) {
			ImageTools.applyCustomPreprocessOps(cimage);
		} else {
			ImageTools.addPreprocessOp(cimage,
					131,
					132,
					133,
					134,
					135);
		}
	}

	private void preprocessSmartPan(CImage cimage) {
		int defaultValueForCustomSettings = 0;
		// The same choice as for ceph, driven by general setting 1300 and using a different fixed
		// operation list.
		int customSettingsEnabled = RxSettings.getGN(1300, defaultValueForCustomSettings);
		if (customSettingsEnabled > defaultValueForCustomSettings) {
			ImageTools.applyCustomPreprocessOps(cimage);
		} else {
			ImageTools.addPreprocessOp(cimage,
					116,
					117,
					118,
					119,
					120);
		}
	}

	private void setSmartPanProperties(CImage cimage,
			String studyInstanceUid, String smartPanUid, String seriesInstanceUid) {
		// Writes the stack position and the study, smart-pan and series UIDs into the image's
		// attributes, replacing any previous values.
		int autolayerStackPosition = 9;
		cimage.replaceAttribute(172, autolayerStackPosition);
		cimage.replaceAttribute(4, studyInstanceUid);
		cimage.replaceAttribute(171, smartPanUid);
		cimage.replaceAttribute(16, seriesInstanceUid);
	}

	/**
	 * Images in "dcm" format are converted before insertion. An image without array data is not
	 * inserted, but its unsaved CImage is still added to savedImages. Any failure is logged and
	 * the image is left out.
	 */
	private void insertFrameImage(CImage cimage) {
		try {
			if ("dcm".equals(cimage.getImageInfo().getImageFormat())) {
				convertImageDataToDicom(cimage);
			}
			CImage savedImage;
			if (cimage.getArrImage() != null) {
				savedImage = ImageTools.insertImage(imagingProxy, cPatient, null, cimage, cimage.getArrImage(), clientWorkstation.getDeviceID(), false);
				savedImage.setImageArr(cimage.getArrImage());
			} else {
				savedImage = cimage;
			}
			savedImages.add(savedImage); 
		} catch (Exception e) {
			LOG.error("Failed to save frame", e);  
		}
	}
	
	
	/**
	 * A failed conversion is only logged, and the image keeps its current array data for
	 * insertion.
	 */
	private void convertImageDataToDicom(CImage cimage) {
		try {
			cimage.setArrImage(PMDcmTools.convertFromTiffToDicom(imagingProxy, cimage, currentStudy, cPatient, clientWorkstation.getDeviceID()));
		} catch (Exception ex) {
			LOG.warn("Failed to convert image to DICOM format:" + ex.getMessage());
		}
	}
	
	/**
	 * Groups unsaved scan jobs by their numeric patient database ID; missing or unparsable IDs are
	 * skipped. Each group becomes a header line with name and birth date followed by one line per
	 * job. Patients that cannot be found or fail to load are left out, and the dialog appears only
	 * if some text was produced. Patient order follows HashMap iteration.
	 */
	private void infoUserOfUnsavedScanJobs(ArrayList<UnsavedScanJob> unsavedScanJobs) {
		LOG.info("Found {} unsaved scan job(s)!", unsavedScanJobs.size());
		String patientInfos = "";
		Map<Integer, List<UnsavedScanJob>> unsavedScanJobMap = new HashMap<Integer, List<UnsavedScanJob>>();
		for (UnsavedScanJob unsavedScanJob : unsavedScanJobs) {
			if (unsavedScanJob.patientDatabaseId != null && !unsavedScanJob.patientDatabaseId.isEmpty()) {
				try {
					Integer patientDatabaseId = Integer.valueOf(unsavedScanJob.patientDatabaseId);
					unsavedScanJobMap.putIfAbsent(patientDatabaseId, new ArrayList<>());
					unsavedScanJobMap.get(patientDatabaseId).add(unsavedScanJob);
				} catch (NumberFormatException e) {
					LOG.warn("Invalid patient id: {}", unsavedScanJob.patientDatabaseId);
				}
			}
		}
		for (Map.Entry<Integer, List<UnsavedScanJob>> unsavedScanJobEntry : unsavedScanJobMap.entrySet()) {
			String infoOfPatient = "";
			Integer patientDatabaseId = unsavedScanJobEntry.getKey();
			try {
				// The full patient list is fetched again for every group and searched for a
				// matching person ID.
				CPatient unsavedScanPatient = (CPatient) resourceProxy.getCPatients(app.getCurrentUser().getUserToken()).stream()
				.filter(patientId -> patientId.getPersonID() == patientDatabaseId.intValue()).findAny().orElse(null);
				if (unsavedScanPatient != null) {
					List<UnsavedScanJob> unsavedScansOfPatientId = unsavedScanJobEntry.getValue();
					for (UnsavedScanJob unsavedScanJob : unsavedScansOfPatientId) {
						if (infoOfPatient.isEmpty()) {
							infoOfPatient = String.format("%s %s\t%s\n", unsavedScanPatient.getFirstName().trim(), unsavedScanPatient.getLastName(), unsavedScanPatient.getBirthDate());
						}
						infoOfPatient += formatUnsavedImageInfo(unsavedScanJob);
					}
					patientInfos += infoOfPatient + "\n";
				}
			} catch (Exception e) {
				LOG.warn("Failed to retrieve patient info for patiend database ID {}", patientDatabaseId, e);
			}
		}
		if (!patientInfos.isEmpty()) {
			String message = String.format(ResImg.MSG_PROSCANNER_2_UNSAVED_SCANS, patientInfos);
			JTextArea textArea = new JTextArea(message);
			// The left margin of 72 indents the listed patient text inside the dialog.
			textArea.setMargin(new Insets(0, 72, 0, 0));
			JOptionPane.showMessageDialog(frame, textArea, 
					ResImg.MSG_PROSCANNER_2_UNSAVED_SCANS_TITLE, 
					JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Numbers are printed without zero padding, so a capture at 9 hours, 5 minutes, 7 seconds
	 * shows as "9:5:7".
	 */
	private String formatUnsavedImageInfo(UnsavedScanJob unsavedScanJob) {
		LocalDateTime captureTime = PmiiDateTimeFormatter.getDateTimeFromIso(unsavedScanJob.captureTime);
		return String.format("%d %s\t%d.%d.%d\t%d:%d:%d\n", unsavedScanJob.imageCount, ResImg.L_SCANNED_IMAGES, 
				captureTime.getDayOfMonth(), captureTime.getMonthValue(), captureTime.getYear(), 
				captureTime.getHour(), captureTime.getMinute(), captureTime.getSecond());
	}

	/**
	 * Asks the wrapper to stop the running capture; a failure is logged and not rethrown.
	 */
	public void abortCapture() {
		try {
			pmiiWrapper.stopCapture();
			LOG.info("PMII API capture aborted");
		} catch (PmiiCaptureException e) {
			LOG.error("Failed to abort capture", e);  
		}
	}
	
	/**
	 * Replaces the list instead of emptying it, so a list obtained earlier from getSavedImages
	 * keeps its contents.
	 */
	public void clear() {
		savedImages = new LinkedList<CImage>();
	}
	
	/**
	 * Returns the live list, which the storing thread may still be appending to while a capture
	 * runs.
	 */
	public LinkedList<CImage> getSavedImages() {
		return savedImages;
	}
	
	public int[] getPmiiApiVersion() {
		return pmiiWrapper.getInterfaceVersion();
	}

	public boolean isProScanner2StudySupported() {
		return pmiiWrapper.isProScanner2StudySupported();
	}
	
	/**
	 * Does nothing if no instance was ever constructed; otherwise it shuts down the shared wrapper
	 * used by every instance.
	 */
	public static void exit() {
		if (pmiiWrapper != null) {
			try {
				pmiiWrapper.exit();
				LOG.info("PMII API exited");
			} catch (PmiiCaptureException e) {
				LOG.error("Failed to exit PMII API", e);  
			}
		}
	}
	
}
