/*
 * Drives the native PmiiApi through a PmiiController. initialize records which devices the loaded
 * API reports. The capture methods then start a capture, hand each received image or data item to
 * a caller's consumer, and may stop the capture afterwards. Every capture, Prox and jaw-motion
 * task is submitted to one single-threaded executor, so tasks run one at a time in submission
 * order. Shared state lives in fields: the supported device set gates every capture, the last
 * results and unsaved scan jobs are kept for later queries, and proxFuture_ links
 * startProxConnection to receiveProxExposureValues.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.ObjectToXmlException;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.exceptions.PmiiInitializeException;
import com.taltalor.pmiiwrapper.image.PmiiImage;
import com.taltalor.pmiiwrapper.image.PmiiJawMotionData;
import com.taltalor.pmiiwrapper.image.PmiiProxData;
import com.taltalor.pmiiwrapper.xml.options.InitializeOptions;
import com.taltalor.pmiiwrapper.xml.options.StartCaptureOptions;
import com.taltalor.pmiiwrapper.xml.options.WaitForCaptureDataOptions;
import com.taltalor.pmiiwrapper.xml.results.Exposure;
import com.taltalor.pmiiwrapper.xml.results.InitializeResults;
import com.taltalor.pmiiwrapper.xml.results.UnsavedScanJob;
import com.taltalor.pmiiwrapper.xml.results.WaitForCaptureDataResults;
import com.sun.jna.Memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java wrapper for PmiiApi.
 */
public class PmiiWrapper {

    private static final Logger logger = LoggerFactory.getLogger(PmiiWrapper.class);
    private final PmiiController pmiiController;
    private static PmiiWrapper instance;
    /**
     * Empty until initialize succeeds; while it is empty, the device checks in the capture methods
     * let every device through, so a capture made before initialize is never rejected by device.
     */
    private Set<PmiiDevice> supportedDevices = new HashSet<>();
    /**
     * Cleared at the start of capture and captureWithData and replaced by the receiver's list once
     * data has been received; the Prox and jaw-motion paths leave it untouched.
     */
    private ArrayList<UnsavedScanJob> unsavedScanJobs = new ArrayList<>();
    /**
     * Written on the executor thread only after a capture or captureWithData has received all its
     * data; a failed capture leaves the previous value in place.
     */
    private WaitForCaptureDataResults captureResults;
    /**
     * Holds the latest Prox task; startProxConnection leaves it non-null only on a CONNECTED
     * status, and receiveProxExposureValues refuses to run while it is null.
     */
    private CompletableFuture<Void> proxFuture_;

    /**
     * Lazily builds one shared wrapper over the JNA controller; synchronized so concurrent first
     * calls create only one, and if construction throws, instance stays null so a later call tries
     * again.
     */
    public static synchronized PmiiWrapper getInstance() throws PmiiApiLoadingException {
        if (instance == null) {
            instance = new PmiiWrapper(new PmiiControllerJna());
        }
        return instance;
    }

    /**
     * Creates a wrapper around the given controller.
     * @param wrapper controller used for all PmiiApi calls
     */
    PmiiWrapper(PmiiController wrapper) {
        this.pmiiController = wrapper;
        // The controller's parameters are updated here, before this instance is returned, so this
        // step precedes every PmiiApi call made through the wrapper.
        this.pmiiController.updatePmiiParametersBeforeFirstPmiiCall();
    }

    WaitForCaptureDataResults getCaptureResults() {
        return captureResults;
    }

    /**
     * One daemon thread runs all capture tasks in submission order and does not keep the JVM
     * alive; a task queued behind a running one waits until that one finishes.
     */
    private final ExecutorService captureExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true); // TODO: Add close or something.
        return thread;
    });

    public InitializeResults initialize(Optional<InitializeOptions> initializeOptions) throws PmiiCaptureException {

        logger.info("Initialize PmiiApi");
        if (initializeOptions.isPresent()) {
            logger.info(initializeOptions.get().getXml());
        }

        // On PMII_OK the result XML is parsed and the supported device set is replaced; any other
        // code leaves the previous set in place and throws with the numeric code.
        final PmiiResponse pmiiResult = pmiiController.initialize(initializeOptions);

        // Throw an exception from error code.
        if (pmiiResult.resultCode.equals(PmiiResult.PMII_OK)) {
            logger.info("Initialized PmiiApi successfully");
            String resultsXmlAsString = pmiiResult.xmlData;
            final InitializeResults results = InitializeResults.parse(resultsXmlAsString);
            supportedDevices = getSupportedDevicesFromResults(results);
            // Log for debugging
            logger.info("ResultsXml:\n" + resultsXmlAsString);
            return results;
        }

        logger.warn("Failed to Initialize PmiiApi: " + pmiiResult.resultCode);
        throw new PmiiInitializeException("Failed to Initialize PmiiApi. PmiiApi error code: "
                + pmiiResult.resultCode.value);
    }

    /**
     * Get supported devices from initialize results.
     * Returns an empty set if there is a problem with initialize results.
     * @param results initialize results
     */
    private Set<PmiiDevice> getSupportedDevicesFromResults(InitializeResults results) {
        // A null results object or adapter list gives an empty set, which turns off the device
        // check in the capture methods; each adapter name is mapped through
        // PmiiDevice.getFromName, and duplicates collapse into one entry.
        Set<PmiiDevice> supportedDevices = new HashSet<>();
        if (results != null && results.adapters != null) {
            for (InitializeResults.Adapter adapter : results.adapters) {
                supportedDevices.add(PmiiDevice.getFromName(adapter.name));
            }
        }
        return supportedDevices;
    }

    public Set<PmiiDevice> getSupportedDevices() {
        // Returns a copy, so callers cannot change the set that the capture checks read.
        return new HashSet<>(this.supportedDevices);
    }

    public int[] getInterfaceVersion() {
        return pmiiController.getInterfaceVersion();
    }

    public boolean isProScanner2StudySupported() {
        int[] interfaceVersion = getInterfaceVersion();
        // A missing or one-element version counts as unsupported. Examples: {1, 7} and {2, 0} give
        // true, {1, 6} gives false, {1} gives false.
        if (interfaceVersion == null || interfaceVersion.length < 2) {
            return false;
        }
        // ProScanner2Study supported since 1.7
        if (interfaceVersion[0] > 1 || (interfaceVersion[0] == 1 && interfaceVersion[1] >= 7)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Package-private form that passes returnedImages to the receiver as given, null included.
     */
    CompletableFuture<Void> capture(Consumer<PmiiImage> imageConsumer, CaptureOptions captureOptions, ArrayList<PmiiImage> returnedImages)
            throws RuntimeException {

        // The whole capture runs as one task on captureExecutor; a PmiiCaptureException is
        // rethrown as RuntimeException, so the returned future completes exceptionally with the
        // original exception kept in the cause chain.
        return CompletableFuture.runAsync(() -> {
            try {
                // Throw exception if given capture options include not supported device
                if (captureOptions != null
                        && !this.supportedDevices.isEmpty()
                        && !this.supportedDevices.contains((captureOptions.device))) {
                    throw new PmiiCaptureException("Device " + captureOptions.device + " is not supported. Please update PmiiApi");
                }
                // Jobs from an earlier capture are dropped before this one starts, so
                // getUnsavedScansJobs reports only the current capture.
                clearUnsavedScanJobs();
                // startCapture throws when captureOptions is null, so the null case never reaches
                // getWaitForCaptureDataOptions, which reads captureOptions.device.
                startCapture(captureOptions);
                Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions = getWaitForCaptureDataOptions(captureOptions);
                // Reached only after every item has been handed to the consumer.
                this.captureResults = receiveDataWithResults(imageConsumer, waitForCaptureDataOptions, returnedImages);
                logger.info("All data received");
            } catch (PmiiCaptureException e) {
                logger.error("Exception during capture: ", e);
                throw new RuntimeException(e);
            } finally {
                // Capture is stopped if there are no capture options or
                // stopCaptureAutomatically is true
                if (captureOptions == null || captureOptions.stopCaptureAutomatically) {
                    try {
                        stopCapture();
                    }catch (PmiiCaptureException e) {
                        logger.error("Exception while stopping Pmii Capture: ", e);
                        throw new RuntimeException(e);
                    }

                }
            }
        }, captureExecutor);
    }

    /**
     * Public form that keeps no returned image list; images reach the caller only through
     * imageConsumer.
     */
    public CompletableFuture<Void> capture(Consumer<PmiiImage> imageConsumer, CaptureOptions captureOptions)
            throws RuntimeException {
        return this.capture(imageConsumer, captureOptions, null);
    }

    /**
     * Same steps as capture, except that the start goes through startCaptureWithData with the
     * caller's native buffers and no returned image list is kept.
     */
    CompletableFuture<Void> captureWithData(Consumer<PmiiImage> imageConsumer, CaptureOptions captureOptions, PmiiBufferItem[] buffers, int bufferItemCount) {
        return CompletableFuture.runAsync(() -> {
            try {
                // Throw exception if given capture options include not supported device
                if (captureOptions != null
                        && !this.supportedDevices.isEmpty()
                        && !this.supportedDevices.contains((captureOptions.device))) {
                    throw new PmiiCaptureException("Device " + captureOptions.device + " is not supported. Please update PmiiApi");
                }
                clearUnsavedScanJobs();

                startCaptureWithData(captureOptions, buffers, bufferItemCount);
                Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions = getWaitForCaptureDataOptions(captureOptions);
                this.captureResults = receiveDataWithResults(imageConsumer, waitForCaptureDataOptions);
                logger.info("All data received");
            } catch (PmiiCaptureException e) {
                logger.error("Exception during capture: ", e);
                throw new RuntimeException(e);
            } finally {
                // Capture is stopped if there are no capture options or
                // stopCaptureAutomatically is true
                if (captureOptions == null || captureOptions.stopCaptureAutomatically) {
                    try {
                        stopCapture();
                    }catch (PmiiCaptureException e) {
                        logger.error("Exception while stopping Pmii Capture: ", e);
                        throw new RuntimeException(e);
                    }

                }
            }
        }, captureExecutor);
    }

    /**
     * Copies each byte array into JNA native memory, lays the items out as one contiguous block
     * and starts captureWithData with the items and their count. An empty list fails with
     * ArrayIndexOutOfBoundsException at bufferItems[0] before any capture starts.
     */
    public CompletableFuture<Void> captureWithData(Consumer<PmiiImage> imageConsumer, CaptureOptions captureOptions, ArrayList<byte[]> buffers) {
        ArrayList<PmiiBufferItem> bufferList = new ArrayList<>();

        // Change the form of the data from byte[] to PmiiBufferItem[]
        // and add the PmiiBufferItems to an ArrayList
        for(int ii = 0; ii < buffers.size(); ii++) {
            PmiiBufferItem bufferItem = new PmiiBufferItem();
            bufferItem.length = buffers.get(ii).length;
            // Length and capacity are both the array size; for example, a 4096-byte array gives
            // length 4096 and capacity 4096.
            bufferItem.capacity = bufferItem.length;
            bufferItem.data = new Memory(bufferItem.length);
            bufferItem.data.write(0, buffers.get(ii), 0, bufferItem.length);
            bufferList.add(bufferItem);
        }

        // Convert the ArrayList into an array
        int bufferitemcount = bufferList.size();
        PmiiBufferItem[] bufferItems = new PmiiBufferItem[bufferitemcount];
        bufferItems = bufferList.toArray(bufferItems);

        // Allocate contiguous native memory for the buffer items
        // and map the items onto it so they can be used as an array
        PmiiBufferItem initialBufferItem = bufferItems[0];
        // Structure.toArray keeps initialBufferItem as element 0 and sizes its backing memory for
        // all items, so bufferItems[0] is the head of the block that startCaptureWithData later
        // passes along with the count.
        PmiiBufferItem[] buffers2 = (PmiiBufferItem[]) (PmiiBufferItem[]) initialBufferItem.toArray(bufferitemcount);

        // Allocate the bufferitems to the memory and copy the image data
        // to a memory pointed by a field (data) of the bufferitem
        int jj = 0;
        for(PmiiBufferItem item : buffers2) {
            item.capacity = bufferItems[jj].capacity;
            item.length = bufferItems[jj].length;

            // A zero-capacity item gets no new native copy.
            if(item.capacity != 0) {
                item.data = new Memory(item.capacity);
                byte[] buffer = buffers.get(jj);
                item.data.write(0, buffer, 0, buffer.length);
            }

            jj++;
        }


        return this.captureWithData(imageConsumer, captureOptions, bufferItems, buffers.size());

    }

    /**
     * The consumer appends to a local list, and the returned future yields that list once the
     * capture task completes; if the capture fails, the future fails and the partial list is not
     * returned.
     */
    public CompletableFuture<ArrayList<PmiiImage>> capture(CaptureOptions captureOptions)
            throws RuntimeException {
        ArrayList<PmiiImage> images = new ArrayList<>();
        return this.capture(images::add, captureOptions).thenApply(v -> images);
    }

    /**
     * Starts a Prox capture that is not stopped automatically, then polls once a second, for up to
     * timeoutSec seconds, for the status that the consumer writes on the executor thread. A
     * timeoutSec of 0 or less returns without waiting; a value of 3 allows three sleeps, each
     * followed by a done check and a CONNECTED check.
     */
    public PmiiProxConnectionMetadata startProxConnection(int timeoutSec) {
        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.device = PmiiDevice.PROX;
        captureOptions.stopCaptureAutomatically = false;
        // A one-element array lets the consumer lambda replace the metadata; until data arrives it
        // holds a fresh PmiiProxConnectionMetadata whose status may be null.
        final PmiiProxConnectionMetadata wrapper[] = { new PmiiProxConnectionMetadata() };
        try {
            startCapture(captureOptions);
            // confirmConnectionForProx calls startCapture again inside its own task before it
            // receives connection data.
            this.proxFuture_ = confirmConnectionForProx(pmiiProxData -> {
                if (pmiiProxData != null) {
                    wrapper[0] = pmiiProxData.getConnectionMetadata();
                }
            }, captureOptions);

            for (int ii = 0; ii < timeoutSec; ii++) {
                logger.debug("Waiting...");
                TimeUnit.SECONDS.sleep(1);
                if (proxFuture_.isDone()) {
                    // TODO: process abnormal closing of future
                    break;
                }
                // TODO: move outside of loop
                if (wrapper[0].connectionStatus != null && wrapper[0].connectionStatus == PmiiProxConnectionMetadata.ProxConnectionStatus.CONNECTED) {
                    // Once CONNECTED, the future is cancelled so that it counts as done;
                    // CompletableFuture.cancel does not interrupt the receive task already running
                    // on the executor.
                    proxFuture_.cancel(false);
                    break;
                }
            }
        } catch (PmiiCaptureException e) {
            logger.error("Exception when starting PMII capture: ", e);
        } catch (InterruptedException e) {
            logger.error("Waiting thread interrupted. ", e);
        }

        // Anything short of CONNECTED, including a start failure, a timeout or an early finish,
        // clears proxFuture_, so receiveProxExposureValues refuses to run until a new connection
        // succeeds.
        if (wrapper[0].connectionStatus == null || wrapper[0].connectionStatus != PmiiProxConnectionMetadata.ProxConnectionStatus.CONNECTED) {
            // The future has likely been closed by error or timeout.
            // It will be impossible to operate with it again.
            proxFuture_ = null;
        }
        return wrapper[0];

    }

    /**
     * Returns the last non-null exposure list the consumer received, or null when no connection
     * exists or no exposures arrived.
     */
    public ArrayList<Exposure> receiveProxExposureValues(int timeoutSec) {
        if (proxFuture_ == null) {
            logger.error("A Prox connection is not established, aborting.");
            return null;
        }

        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.device = PmiiDevice.PROX;
        captureOptions.stopCaptureAutomatically = false;
        // A one-element array lets the consumer on the executor thread hand the list back; it
        // stays null until exposures arrive.
        final ArrayList<Exposure> wrapper[] = new ArrayList[1] ;
        // The new task replaces the stored connection future and does not call startCapture, so it
        // relies on the capture left running by startProxConnection.
        this.proxFuture_ = waitForProxExposureValues(pmiiProxData -> {
            if (pmiiProxData != null) {
                ArrayList<Exposure> exposures = pmiiProxData.getExposures();
                if (exposures != null) {
                    wrapper[0] = exposures;
                }
            }
        }, captureOptions);

        // Loops until the task finishes, sleeping one second per pass; ii counts down only when
        // timeoutSec is positive, so 0 or less waits without limit. With timeoutSec 2, ii is 1
        // after the first sleep and 0 after the second, so stopCapture runs and the task gets up
        // to one more second; while the task keeps running, each later pass repeats this.
        for (int ii = timeoutSec; !proxFuture_.isDone(); ) {
            // TODO: process abnormal closing of future
            logger.debug("Waiting...");
            logger.debug(Integer.toString(ii));

            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                logger.error("Waiting thread interrupted. ", e);
            }

            if (timeoutSec > 0) {
                ii--;
                if (ii <= 0) {
                    try {
                        stopCapture();
                        proxFuture_.get(1, TimeUnit.SECONDS);
                    } catch (PmiiCaptureException e) {
                        logger.error("Exception when stopping capture: ", e);
                    } catch (InterruptedException | ExecutionException | TimeoutException e) {
                        logger.error("Exception when waiting for capture results: ", e);
                    }
                }
            }
        }

        return wrapper[0];
    }

    /**
     * Public Prox capture that starts and receives in one executor task and never stops the
     * capture itself; failures complete the future exceptionally.
     */
    public CompletableFuture<Void> captureForProx(Consumer<PmiiProxData> dataConsumer) {
        return CompletableFuture.runAsync(() -> {
            try {
                CaptureOptions captureOptions = new CaptureOptions();
                captureOptions.device = PmiiDevice.PROX;
                captureOptions.stopCaptureAutomatically = false;

                // Throw exception if given capture options include not supported device
                if (!this.supportedDevices.isEmpty()
                        && !this.supportedDevices.contains((captureOptions.device))) {
                    throw new PmiiCaptureException("Device " + captureOptions.device + " is not supported. Please update PmiiApi");
                }

                startCapture(captureOptions);
                Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions = getWaitForCaptureDataOptions(captureOptions);
                receiveDataForProx(dataConsumer, waitForCaptureDataOptions);
                logger.info("All data received");
            } catch (PmiiCaptureException e) {
                logger.error("Exception during capture: ", e);
                throw new RuntimeException(e);
            }
        }, captureExecutor);
    }

    /**
     * Receives Prox data without starting a capture, so a capture must already be running; the
     * device check matches the other capture paths.
     */
    private CompletableFuture<Void> waitForProxExposureValues(Consumer<PmiiProxData> dataConsumer,
                                                              CaptureOptions captureOptions) {

        return CompletableFuture.runAsync(() -> {
            try {
                // Throw exception if given capture options include not supported device
                if (captureOptions != null
                        && !this.supportedDevices.isEmpty()
                        && !this.supportedDevices.contains((captureOptions.device))) {
                    throw new PmiiCaptureException("Device " + captureOptions.device + " is not supported. Please update PmiiApi");
                }

                Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions =
                        getWaitForCaptureDataOptions(captureOptions);
                receiveDataForProx(dataConsumer, waitForCaptureDataOptions);
                logger.info("All data received");
            } catch (PmiiCaptureException e) {
                logger.error("Exception during capture: ", e);
                throw new RuntimeException(e);
            }
        }, captureExecutor);

    }

    /**
     * Starts a Prox capture and receives connection data in one executor task, handing each item
     * to dataConsumer.
     */
    private CompletableFuture<Void> confirmConnectionForProx(Consumer<PmiiProxData> dataConsumer,
                                                             CaptureOptions captureOptions) {

        return CompletableFuture.runAsync(() -> {
            try {
                // Throw exception if given capture options include not supported device
                if (captureOptions != null
                        && !this.supportedDevices.isEmpty()
                        && !this.supportedDevices.contains((captureOptions.device))) {
                    throw new PmiiCaptureException("Device " + captureOptions.device + " is not supported. Please update PmiiApi");
                }

                startCapture(captureOptions);
                Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions =
                        getWaitForCaptureDataOptions(captureOptions);
                receiveConnectionForProx(dataConsumer, waitForCaptureDataOptions);
                logger.info("All data received");
            } catch (PmiiCaptureException e) {
                logger.error("Exception during capture: ", e);
                throw new RuntimeException(e);
            }
        }, captureExecutor);

    }


    /**
     * Starts the capture and feeds each frameset to dataConsumer; unlike capture, it never calls
     * stopCapture, whatever stopCaptureAutomatically holds. A null captureOptions makes
     * startCapture throw, so the future completes exceptionally.
     */
    public CompletableFuture<Void> captureForJawMotion(Consumer<PmiiJawMotionData> dataConsumer, CaptureOptions captureOptions) {

        return CompletableFuture.runAsync(() -> {
            try {
                // Throw exception if given capture options include not supported device
                if (captureOptions != null
                        && !this.supportedDevices.isEmpty()
                        && !this.supportedDevices.contains((captureOptions.device))) {
                    throw new PmiiCaptureException("Device " + captureOptions.device + " is not supported. Please update PmiiApi");
                }

                startCapture(captureOptions);
                Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions = getWaitForCaptureDataOptions(captureOptions);
                receiveDataForJawMotion(dataConsumer, waitForCaptureDataOptions);
                logger.info("All data received");
            } catch (PmiiCaptureException e) {
                logger.error("Exception during capture: ", e);
                throw new RuntimeException(e);
            }
        }, captureExecutor);
    }

    private void startCapture(CaptureOptions captureOptions) throws PmiiCaptureException {

        // Null options are rejected before anything reaches the controller.
        if (captureOptions == null) {
            throw new PmiiCaptureException("Failed to start capture: no capture options");
        }

        StartCaptureOptions startCaptureOptions = getStartCaptureOptions(captureOptions);
        logger.info("\n*** PMII_start_capture() ***\n");
        logger.info("Enabled features: " + Arrays.toString(startCaptureOptions.enabledFeatures.toArray()));
        // Any result other than PMII_OK becomes a PmiiCaptureException that names the result code.
        final PmiiResponse pmiiResult = pmiiController.startCapture(startCaptureOptions);

        // Throw an exception from error code.
        if (!pmiiResult.resultCode.equals(PmiiResult.PMII_OK)) {
            throw new PmiiCaptureException("Failed to start capture: " +
                    pmiiResult.resultCode);
        }
    }

    private void startCaptureWithData(CaptureOptions captureOptions, PmiiBufferItem[] buffers, int bufferItemCount) throws PmiiCaptureException {

        if (captureOptions == null) {
            throw new PmiiCaptureException("Failed to start capture: no capture options");
        }

        StartCaptureOptions startCaptureOptions = getStartCaptureOptions(captureOptions);
        logger.info("\n*** PMII_start_capture() ***\n");
        logger.info("Enabled features: " + Arrays.toString(startCaptureOptions.enabledFeatures.toArray()));
        PmiiResponse pmiiResult;
        // Without a dataset the buffers are ignored and a plain start is made; with one, only the
        // first item and the count are passed, so the items are read from the contiguous block
        // that starts at buffers[0].
        if (startCaptureOptions.dataset == null) {
            pmiiResult = pmiiController.startCapture(startCaptureOptions);
        } else {
            pmiiResult = pmiiController.startCaptureWithData(startCaptureOptions, buffers[0], bufferItemCount);
        }
        // Throw an exception from error code.
        if (!pmiiResult.resultCode.equals(PmiiResult.PMII_OK)) {
            throw new PmiiCaptureException("Failed to start capture: " +
                    pmiiResult.resultCode);
        }
    }

    /**
     * Builds the start options from the caller's options. Each feature becomes its XML value,
     * patient and user info are copied as they are (null included), and the adapter name comes
     * from the device. The remaining fields are copied only when set, so StartCaptureOptions keeps
     * its own values otherwise. enabledFeatures must not be null.
     */
    private StartCaptureOptions getStartCaptureOptions(CaptureOptions captureOptions) {
        StartCaptureOptions startCaptureOptions = new StartCaptureOptions();
        captureOptions.enabledFeatures.forEach(v -> startCaptureOptions.enabledFeatures.add(v.getXmlValue()));
        startCaptureOptions.patientInfo = captureOptions.patientInfo;
        startCaptureOptions.userInfo = captureOptions.userInfo;
        if (captureOptions.device != null) {
            startCaptureOptions.adapterName = captureOptions.device.name;
        }
        if (captureOptions.jawMotionTrackingPieceLower != null) {
            startCaptureOptions.jawMotionTrackingPieceLower = captureOptions.jawMotionTrackingPieceLower;
        }
        if (captureOptions.jawMotionTrackingPieceUpper != null) {
            startCaptureOptions.jawMotionTrackingPieceUpper = captureOptions.jawMotionTrackingPieceUpper;
        }
        if (captureOptions.intraTemplateConfig != null) {
            startCaptureOptions.intraTemplateConfig = captureOptions.intraTemplateConfig;
        }
        if (captureOptions.dataset != null) {
            startCaptureOptions.dataset = captureOptions.dataset;
        }
        if (captureOptions.cuiWindowConfig != null) {
            startCaptureOptions.cuiWindowConfig = captureOptions.cuiWindowConfig;
        }
        return  startCaptureOptions;
    }

    /**
     * Only PmiiDevice.PROSCANNER2 gets the capture_completed return condition; every other device
     * gets an empty Optional and so passes no wait options. captureOptions must not be null.
     */
    private Optional<WaitForCaptureDataOptions> getWaitForCaptureDataOptions(CaptureOptions captureOptions) {
        if (captureOptions.device == PmiiDevice.PROSCANNER2) {
            WaitForCaptureDataOptions waitForCaptureDataOptions = new WaitForCaptureDataOptions();
            waitForCaptureDataOptions.returnConditions.add("capture_completed");
            return Optional.of(waitForCaptureDataOptions);
        } else {
            return Optional.empty();
        }
    }
    /**
     * Wraps the consumer so that each image goes to the caller first and is then logged at debug
     * level. Blocks until the receiver returns, then replaces the unsaved scan jobs and returns
     * the receiver's results.
     */
    private WaitForCaptureDataResults receiveDataWithResults(Consumer<PmiiImage> imageConsumer
            , Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions,
                                                             ArrayList<PmiiImage> returnedImages) throws PmiiCaptureException {
        DataReceiver receiver = new DataReceiver(pmiiController
                , imageConsumer.andThen(img -> {
            if (logger.isDebugEnabled()) {
                logger.debug("Image: " + img.getDataset().index + " : data arrays: " + img.getAllFrames().size());
            }
        }));
        receiver.waitForReceived(waitForCaptureDataOptions,returnedImages);
        this.unsavedScanJobs = receiver.getUnsavedScanJobs();
        return receiver.receivedResults;
    }

    /**
     * Public form with no returned image list.
     */
    public WaitForCaptureDataResults receiveDataWithResults(Consumer<PmiiImage> imageConsumer
            , Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions) throws PmiiCaptureException {
        return this.receiveDataWithResults(imageConsumer, waitForCaptureDataOptions, null);
    }

    /**
     * Both Prox receive helpers build the same receiver and differ only in the flag passed to
     * waitForReceivedProxData: true here, false in receiveDataForProx.
     */
    private void receiveConnectionForProx(Consumer<PmiiProxData> dataConsumer,
                                          Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions) throws PmiiCaptureException {
        ProxDataReceiver receiver = new ProxDataReceiver(pmiiController
                , dataConsumer.andThen(img -> {
            logger.debug("receiveConnectionForProx: received ProX data.");
        }));
        receiver.waitForReceivedProxData(waitForCaptureDataOptions, true);

    }

    private void receiveDataForProx(Consumer<PmiiProxData> dataConsumer,
                                    Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions) throws PmiiCaptureException {
        ProxDataReceiver receiver = new ProxDataReceiver(pmiiController
                , dataConsumer.andThen(img -> {
            logger.debug("receiveConnectionForProx: received ProX data.");
        }));
        receiver.waitForReceivedProxData(waitForCaptureDataOptions, false);

    }

    /**
     * Frameset details are built for the log only when debug logging is on, after the caller's
     * consumer has run.
     */
    private void receiveDataForJawMotion(Consumer<PmiiJawMotionData> dataConsumer,
                                         Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions) throws PmiiCaptureException {
        JawMotionDataReceiver receiver = new JawMotionDataReceiver(pmiiController
                , dataConsumer.andThen(img -> {
            if (logger.isDebugEnabled()) {
                logger.debug("Frameset: " + img.getFrameset().framesetIndex + " : data arrays: "
                        + img.getAllFrames().size());
            }
        }));
        receiver.waitForReceivedJawMotionData(waitForCaptureDataOptions);

    }

    /**
     * Stops the current capture with no options; a serialization failure and any result other than
     * PMII_OK both surface as PmiiCaptureException.
     */
    public void stopCapture() throws PmiiCaptureException {
        logger.info("Stop PmiiApi Capture");
        PmiiResponse pmiiResult;
        try {
            pmiiResult = pmiiController.stopCapture(Optional.empty());
        } catch (ObjectToXmlException e) {
            throw new PmiiCaptureException("Failed to stop PmiiApi capture", e);
        }
        if (pmiiResult.resultCode.equals(PmiiResult.PMII_OK)) {
            logger.info("Stopped PmiiApi successfully");
            return;
        }
        logger.warn("Failed to Stop PmiiApi: " + pmiiResult);
        throw new PmiiCaptureException("Failed to stop PmiiApi capture" +
                pmiiResult.resultCode.name());
    }

    /**
     * Ends the PmiiApi session with no options and reports failure the same way stopCapture does.
     */
    public void exit() throws PmiiCaptureException {
        logger.info("Exit PmiiApi Capture");
        PmiiResponse pmiiResult;
        try {
            pmiiResult = pmiiController.exit(Optional.empty());
        } catch (ObjectToXmlException e) {
            throw new PmiiCaptureException("Failed to exit PmiiApi", e);
        }
        if (pmiiResult.resultCode.equals(PmiiResult.PMII_OK)) {
            logger.info("Exited PmiiApi successfully");
            return;
        }
        logger.warn("Failed to exit PmiiApi: " + pmiiResult);
        throw new PmiiCaptureException("Failed to exit PmiiApi: " +
                pmiiResult.resultCode.name());
    }

    /**
     * Returns a copy, so the caller's list is unaffected when the next capture clears or replaces
     * the field.
     */
    public ArrayList<UnsavedScanJob> getUnsavedScansJobs() {
        return new ArrayList<UnsavedScanJob>(this.unsavedScanJobs);
    }

    private void clearUnsavedScanJobs() {
        this.unsavedScanJobs = new ArrayList<UnsavedScanJob>();
    }

    /**
     * Main function for testing.
     * @param args capture types to run; Prox capture is run when none is given
     */
    public static void main(String[] args) throws PmiiApiLoadingException, PmiiCaptureException, InterruptedException, ExecutionException {
        // With no arguments the Prox capture runs; otherwise each recognised flag runs its capture
        // in argument order and unknown flags are ignored, so "-prox -ps2" runs Prox and then
        // ProScanner2.
        if (args == null || args.length <= 0) {
            PmiiWrapperTestClient.runProxCapture();
        } else {
            for (int n = 0; n < args.length; n++) {
                if (args[n].equals("-prox")) {
                    PmiiWrapperTestClient.runProxCapture();
                } else if (args[n].equals("-ps2")){
                    PmiiWrapperTestClient.runProScanner2Capture();
                } else if (args[n].equals("-ps2study")) {
                    PmiiWrapperTestClient.runProScanner2StudyCapture();
                } else if (args[n].equals("-viso")) {
                    PmiiWrapperTestClient.runVisoCapture();
                } else if (args[n].equals("-visojawmotion")) {
                    PmiiWrapperTestClient.runVisoJawMotionCapture();
                }
            }
        }

    }

}
