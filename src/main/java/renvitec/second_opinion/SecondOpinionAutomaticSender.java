/*
 * Sends recently loaded images to a second opinion service and then queues requests for their
 * results, using one fixed thread pool per direction and image type (type 1 pano, type 3 intra).
 * Each imagesLoaded call stores the context and current user, then a single background thread runs
 * the send step for each type enabled in local settings. It then waits on a per-type latch, which
 * sender workers count down through countDownTheLatch, and queues receiver workers for images
 * whose attributes show a pending request. The total of receivers queued sets how many completions
 * the module's receiver latch waits for while a waiting dialog is shown.
 */
package renvitec.second_opinion;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import belsatec.imodule.IRxApplication;

import renvitec.module.XRayModule;
import renvitec.ui.SecondOpinionWaitingDialog;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;

import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.second_opinion.SecondOpinionTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;

import solmetra.types.CUser;

/**
 * Automatically sends available images to the second opinion servers.
 */
public class SecondOpinionAutomaticSender implements IImageLoadListener, ISecondOpinionSynchronizer {

	private IImagingProxy m_imagingProxy;
	private CUser m_currentUser;
	private IRxApplication m_App;
	private ExecutorService m_secondOpinionSenderService_PAN;
	private ExecutorService m_secondOpinionSenderService_INTRA;
	private ExecutorService m_secondOpinionReceiverService_PAN;
	private ExecutorService m_secondOpinionReceiverService_INTRA;
	private XRayModule m_xRayModule;
	private ImgContext m_imgContext;
	private Thread m_automaticSenderAndReceiver = null;
	/**
	 * A new latch is made in each send step that queues at least one image, with one count per
	 * queued sender, and the receive step waits on it before queuing receivers.
	 */
	private CountDownLatch m_latch_PAN;
	private CountDownLatch m_latch_INTRA;
	/**
	 * Images queued for sending in the latest run of each type; a receiver worker is told whether
	 * its image is among them.
	 */
	private List<CDecodedImage> m_intraImagesSent;
	private List<CDecodedImage> m_panoImagesSent;

	/*
	 * Number of threads for each executor service.
	 */
	private static int numberOfPANSenderThreads = 2; // default number of PAN sender threads
	private static int numberOfINTRASenderThreads = 5; // default number of INTRA sender threads
	private static int numberOfPANReceiverThreads = 4; // default number of PAN receiver threads
	private static int numberOfINTRAReceiverThreads = 10; // default number of intra receiver threads
	/**
	 * Example: with 300 seconds, a pending image requested 200 seconds ago is skipped, and one
	 * requested 400 seconds ago is asked for again.
	 */
	private static int secondsToRetryReception = 5 * 60; // seconds after a request before a pending annotation reception is retried

	/**
	 * Applied to each type separately, so a run can wait up to twice this before the intra
	 * receivers are queued.
	 */
	public static long timeoutToStartReceiveThreads = 60; // timeout in seconds to wait for senders to complete, then proceed to the receiving

	/**
	 * Uses the class defaults: 2 pano and 5 intra sender threads, and 4 pano and 10 intra receiver
	 * threads.
	 */
	public SecondOpinionAutomaticSender(IImagingProxy imagingProxy, XRayModule xRayModule) {
		this(imagingProxy, xRayModule, numberOfPANSenderThreads, numberOfINTRASenderThreads, numberOfPANReceiverThreads, numberOfINTRAReceiverThreads);
	}

	/**
	 * All four pools are created here and live as long as the object. Each pool gets its own
	 * naming factory, so thread numbering starts at 1 in every pool. The module must be non-null
	 * because its application is read at once.
	 */
	public SecondOpinionAutomaticSender(final IImagingProxy imagingProxy, final XRayModule xRayModule, final int panSenderThreads, final int intraSenderThreads, final int panReceiverThreads, final int intraReceiverThreads) {
		m_imagingProxy = imagingProxy;
		m_xRayModule = xRayModule;
		m_App = m_xRayModule.getApp();
		m_secondOpinionSenderService_PAN = Executors.newFixedThreadPool(panSenderThreads, new ThreadNamingFactory("SecondOpinionSenderPAN"));
		m_secondOpinionSenderService_INTRA = Executors.newFixedThreadPool(intraSenderThreads, new ThreadNamingFactory("SecondOpinionSenderINTRA"));
		m_secondOpinionReceiverService_PAN = Executors.newFixedThreadPool(panReceiverThreads, new ThreadNamingFactory("SecondOpinionReceiverPAN"));
		m_secondOpinionReceiverService_INTRA = Executors.newFixedThreadPool(intraReceiverThreads, new ThreadNamingFactory("SecondOpinionReceiverINTRA"));
		m_imgContext = null;
	}

	/**
	 * When images are loaded a background thread sends the new images of the enabled types to second opinion
	 * and then requests the second opinion results, waiting for the receivers to finish.
	 */
	@Override
	public void imagesLoaded(final ImgContext imgContext) {
		// These fields are overwritten even while an earlier run is still alive, so that running
		// thread sees the newest context and user on its next read.
		m_imgContext = imgContext;
		m_currentUser = this.m_App.getCurrentUser();
		// only one sending/receiving thread runs at a time; while the previous one is alive no new one is started.
		if (m_automaticSenderAndReceiver == null || !m_automaticSenderAndReceiver.isAlive()) {
			m_automaticSenderAndReceiver = new Thread(new Runnable() {
				@Override
				public void run() {
					// Errors are collected afresh for each run and published only when some
					// receivers were queued.
					m_xRayModule.resetSecondOpinionErrorsList();
					// Local settings 4004 and 4005 turn sending of intra and pano images on when
					// positive; receiving runs for both types regardless.
					if (CLocalSettings.getIntVal(4005) > 0) {
						m_panoImagesSent = sendImagesOfTypeToSecondOpinion(1);
					}
					if (CLocalSettings.getIntVal(4004) > 0) {
						m_intraImagesSent = sendImagesOfTypeToSecondOpinion(3);
					}

					// Each call first waits for that type's senders, so the intra wait starts only
					// after the pano receivers are queued.
					int numberOfPANImages = receiveSecondOpinionsResultsForSentImages(1);
					int numberOfINTRAImages = receiveSecondOpinionsResultsForSentImages(3);
					int numberOfImages = numberOfPANImages + numberOfINTRAImages;
					if (numberOfImages != 0) {
						SecondOpinionWaitingDialog waitingDialog = new SecondOpinionWaitingDialog(m_App.getMainFrame(), m_xRayModule.getMainPanel());
						waitingDialog.showWaitingDialog();
						// Now we shall wait for the receivers to finish their job.
						m_xRayModule.initializeCountDownLatchReceivers(numberOfImages);
						m_xRayModule.awaitReceiversLatch(90, TimeUnit.SECONDS);
						waitingDialog.stopWaitingDialog();
						m_xRayModule.publishSecondOpinionErrorList();
					}
				}
			});
			m_automaticSenderAndReceiver.start();
		}
	}

	/**
	 * Shuts down the sender and receiver services.
	 */
	private void destroy() {
		// Senders are drained before receivers, so this call can block for up to 60+60+180+180 =
		// 480 seconds.
		shutdownSenderServices();
		shutdownReceiverServices();
	}

	/**
	 * Shuts down the sender executor services, for both pan and intra
	 */
	private void shutdownSenderServices() {
		if (m_secondOpinionSenderService_PAN != null) {
			m_secondOpinionSenderService_PAN.shutdown();
		}
		if (m_secondOpinionSenderService_INTRA != null) {
			m_secondOpinionSenderService_INTRA.shutdown();
		}
		// shutdown lets queued workers finish. shutdownNow runs only if a pool is still busy after
		// 60 seconds. Each field is nulled afterwards so a later call skips it.
		try {
			if (m_secondOpinionSenderService_PAN != null && !m_secondOpinionSenderService_PAN.awaitTermination(60, TimeUnit.SECONDS)) {
				m_secondOpinionSenderService_PAN.shutdownNow();
			}
			m_secondOpinionSenderService_PAN = null;
			if (m_secondOpinionSenderService_INTRA != null && !m_secondOpinionSenderService_INTRA.awaitTermination(60, TimeUnit.SECONDS)) {
				m_secondOpinionSenderService_INTRA.shutdownNow();
			}
			m_secondOpinionSenderService_INTRA = null;
		} catch (final InterruptedException e) {
			RxLogWriter.LOG.error("Interrupted exception while waiting for Second Opinion Sender Executors", e);
		}
	}

	/**
	 * Shuts down the receiver executor services, for both pan and intra
	 */
	private void shutdownReceiverServices() {
		if (m_secondOpinionReceiverService_PAN != null) {
			m_secondOpinionReceiverService_PAN.shutdown();
		}
		if (m_secondOpinionReceiverService_INTRA != null) {
			m_secondOpinionReceiverService_INTRA.shutdown();
		}
		try {
			// Receivers get 180 seconds per pool, three times the sender grace period.
			if (m_secondOpinionReceiverService_PAN != null && !m_secondOpinionReceiverService_PAN.awaitTermination(180, TimeUnit.SECONDS)) {
				m_secondOpinionReceiverService_PAN.shutdownNow();
			}
			m_secondOpinionReceiverService_PAN = null;
			if (m_secondOpinionReceiverService_INTRA != null && !m_secondOpinionReceiverService_INTRA.awaitTermination(180, TimeUnit.SECONDS)) {
				m_secondOpinionReceiverService_INTRA.shutdownNow();
			}
			m_secondOpinionReceiverService_INTRA = null;
		} catch (final InterruptedException e) {
			RxLogWriter.LOG.error("Interrupted exception while waiting for Second Opinion Receiver Executors", e);
		}
	}

	/**
	 * @param imageType The image type : PAN/INTRA
	 * @return the executor service of receiver workers to second opinion server for the given type of images
	 */
	private ExecutorService getSecondOpinionReceiverService(int imageType) {
		// Only codes 1 and 3 are mapped; any other type yields null.
		if (imageType == 1) {
			return m_secondOpinionReceiverService_PAN;
		}
		if (imageType == 3) {
			return m_secondOpinionReceiverService_INTRA;
		}
		return null;
	}

	/**
	 * 
	 * Get executor service of sender workers to second opinion server for the given type of images
	 * 
	 * @param numberOfThreads not used
	 * @param imageType       PAN/INTRA
	 * 
	 * @return the executor service
	 */
	private ExecutorService getSecondOpinionSenderService(int numberOfThreads, int imageType) {
		if (imageType == 1) {
			return m_secondOpinionSenderService_PAN;
		}
		if (imageType == 3) {
			return m_secondOpinionSenderService_INTRA;
		}
		return null;
	}

	/**
	 * Get name of image type
	 * 
	 * @param imageType the imageType code PAN/Intra
	 * 
	 * @return the name of the image type
	 */
	private String getNameOfImageType(int imageType) {
		if (imageType == 1) {
			return "PANO";
		}
		if (imageType == 3) {
			return "INTRA";
		}
		return "UNKNOWN";
	}

	/**
	 * Send images of the required type to SOServer
	 * 
	 * @param imageType PAN/INTRA
	 * @return Returns The list of the images sent
	 */
	private List<CDecodedImage> sendImagesOfTypeToSecondOpinion(final int imageType) {
	    // Keeps images of the type that are dated within a day, pass the SecondOpinionTools filter
	    // with true, and lack attribute 2051, which the receive step requires to be present.
	    List<CDecodedImage> imageList = m_imgContext.getImages(imageType);
	    List<CDecodedImage> recentImages = imagesNewerThanADay(imageList);	    
        List<CDecodedImage> recentImagesWithOnlyAutoFocusSmart = SecondOpinionTools.filterAutoFocusSmartPan(recentImages, true);
        List<CDecodedImage> imagesToSend = recentImagesWithOnlyAutoFocusSmart.stream().filter(cdImage1 -> isThisImageToBeSent(cdImage1.getCImage())).collect(Collectors.toList());
		int numberOfSenders = imagesToSend.size();
		RxLogWriter.LOG.debug("Sending "+numberOfSenders+" images of type "+ getNameOfImageType(imageType) +" to Second Opinion Service");
		ExecutorService senderService = getSecondOpinionSenderService(numberOfSenders, imageType);
		if(numberOfSenders > 0) {
			// The latch is made before any worker is submitted, so no worker can report before its
			// latch exists.
			if(imageType == 1) {
				m_latch_PAN = new CountDownLatch(numberOfSenders);
			}
			if(imageType == 3) {
				m_latch_INTRA = new CountDownLatch(numberOfSenders);
			}
		}
		for (CDecodedImage cdImage : imagesToSend) {
			// Each worker gets this object as its synchronizer, through which it counts down the
			// latch and reports errors.
			Runnable secondOpinionWorker = new SecondOpinionSenderWorker(cdImage, m_imgContext.getPatient(), m_imagingProxy, m_currentUser, true, this);
			senderService.execute(secondOpinionWorker);
		}
		return imagesToSend;
	}

	/**
	 * 
	 * True if image should be sent
	 * 
	 * @param cimage The image to check
	 * @return true if image should be sent
	 */
	private boolean isThisImageToBeSent(CImage cimage) {
		// Any value of attribute 2051, whatever its content, excludes the image from sending.
		if (cimage.getAttrib(2051) == null) {
			return true;
		}
		return false;
	}

	/**
	 * Called by a sender worker to count down the latch of the given image type
	 * 
	 * @param imageType The image type : PAN/INTRA
	 */
	@Override
	public void countDownTheLatch(int imageType) {
		// The null checks cover workers reporting before any latch of that type has been created;
		// other types are ignored.
		if(imageType == 1 && m_latch_PAN != null) {
			m_latch_PAN.countDown();
		}
		if(imageType == 3 && m_latch_INTRA != null) {
			m_latch_INTRA.countDown();
		}
	}

	/**
	 * Request asynchronously second opinion results for all images sent for second opinion.
	 * 
	 * Waits up to timeoutToStartReceiveThreads seconds for the senders to complete before receiving results.
	 * 
	 * Requests sent only for the required image type passed as parameter.
	 * 
	 * @param imageType the type of image: Pano/Intra
	 * @return the number of images to expect results
	 */
	private int receiveSecondOpinionsResultsForSentImages(int imageType) {
		// await returns as soon as the count reaches zero. On timeout, receivers are still queued,
		// using whatever attributes the images hold at that moment.
		if(imageType == 1 && m_latch_PAN != null) {
			try {
				m_latch_PAN.await(timeoutToStartReceiveThreads, TimeUnit.SECONDS);
			} catch (final InterruptedException e) {
				RxLogWriter.LOG.error("Interrupted exception while waiting for senders PAN workers for Second Opinion", e);
			}
		}
		if(imageType == 3 && m_latch_INTRA != null) {
			try {
				m_latch_INTRA.await(timeoutToStartReceiveThreads, TimeUnit.SECONDS);
			} catch (final InterruptedException e) {
				RxLogWriter.LOG.error("Interrupted exception while waiting for senders INTRA workers for Second Opinion", e);
			}
		}

		// All images of the type are read again, not only those sent in this run, so requests from
		// earlier runs that are still pending are picked up.
		List<CDecodedImage> imageList = m_imgContext.getImages(imageType);
		List<CDecodedImage> imagesToReceive = getImagesToReceive(imageList);
		int numberOfReceivers = imagesToReceive.size();
		RxLogWriter.LOG.debug("Requesting annotations for "+numberOfReceivers+" images  of type "+ getNameOfImageType(imageType));
		ExecutorService receiverService = getSecondOpinionReceiverService(imageType);
		for (CDecodedImage cdImage : imagesToReceive) {
			// The last argument tells the worker whether this run sent the image.
			Runnable secondOpinionWorker = new SecondOpinionReceiverWorker(cdImage, m_imagingProxy, m_currentUser, true, m_xRayModule, checkImageWasSent(cdImage));
			receiverService.execute(secondOpinionWorker);
		}
		return numberOfReceivers;
	}

	/**
	 * Check whether the image was sent for second opinion in the current run.
	 * 
	 * @param cdImage the image to check
	 * 
	 * @return true if the image is in the list of sent images of its type, false otherwise.
	 */
	private boolean checkImageWasSent(CDecodedImage cdImage) {
		// Every type other than 3 is checked against the pano list.
		if (cdImage.getImageType() == 3) {
		return m_intraImagesSent != null ? m_intraImagesSent.contains(cdImage) : false;
		} else {
			return m_panoImagesSent != null ? m_panoImagesSent.contains(cdImage) : false;
		}
	}

	/**
	 * From a list of images, return all the ones whose second opinion results should be requested.
	 * 
	 * @param imageList the images to filter
	 * @return the images to request results for
	 */
	private List<CDecodedImage> getImagesToReceive(List<CDecodedImage> imageList) {
		return imageList.stream().filter(cdi -> isThisImageToBeReceived(cdi.getCImage())).collect(Collectors.toList());
	}

	/**
	 * True if the image was sent for second opinion and either has no annotation status yet, or is still waiting
	 * for its annotation and the request is older than secondsToRetryReception
	 * 
	 * @param cImage The image to check
	 * 
	 * @return True if image should be requested for second opinion, false for other cases
	 */
	private boolean isThisImageToBeReceived(CImage cImage) {
		// Example: with 2051 set and 2053 equal to 2, a missing 2056 gives true. A 2056 other than
		// CODE_FOR_ANNOT_TO_BE_RECEIVED gives false. A 2056 equal to that code gives true only
		// when more than secondsToRetryReception seconds have passed since the time in 2054.
		if (cImage.getAttrib(2051) == null) {
			return false;
		}
		// The default of -1 makes a missing 2053 fall through to false.
		if (cImage.getIntAttrib(2053, -1) == 2) {
			int timeRequested  = cImage.getIntAttrib(2054);
			if (cImage.getAttrib(2056) != null
					&& (cImage.getIntAttrib(2056) != SecondOpinionWorker.CODE_FOR_ANNOT_TO_BE_RECEIVED
				||	!(RxTimeTools.getSecDiff(RxTimeTools.getDateInt(),timeRequested) > secondsToRetryReception))) {
			return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * @param imagesList the images to filter
	 * @return a list containing only the images that are newer than a day to send to Second opinion Server
	 */
	private List<CDecodedImage> imagesNewerThanADay(List<CDecodedImage> imagesList) {
		// Keeps images for which RxTimeTools.getDateDiff between the current date int and the
		// image date is below 1.
		return imagesList.stream().filter(cdi-> RxTimeTools.getDateDiff(RxTimeTools.getDateInt(),cdi.getImageInfo().getImageDate()) < 1).collect(
				Collectors.toList());
	}



	/**
	 * Thread factory that names threads by the name requested for all the threads being created.
	 */
	class ThreadNamingFactory implements ThreadFactory {

		/**
		 * Numbering is per factory, so threads are named like SecondOpinionSenderPAN-Thread_1,
		 * then _2.
		 */
		private int threadId = 1;
		private String name;

		public ThreadNamingFactory(final String name) {
			this.name = name;
		}

		@Override
		public Thread newThread(final Runnable r) {
		final Thread t = new Thread(r, this.name + "-Thread_" + this.threadId);
		RxLogWriter.LOG.debug("Created new thread with ID: " + this.threadId + " and name: " + t.getName());
		this.threadId++;
		return t;
		}

	}

	@Override
	public void registerSecondOpinionError(CImage image) {
		// Forwarded to the module; the run started in imagesLoaded resets that error list at its
		// start and publishes it at its end.
		m_xRayModule.registerSecondOpinionError(image);
	}

}
