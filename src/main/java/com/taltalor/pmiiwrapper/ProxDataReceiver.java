/*
 * Drives a PMII capture loop for a Prox unit, turns the XML results into PmiiProxData items and
 * passes each finished item to a consumer. waitForReceivedProxData calls getDataForProx repeatedly
 * until the completed flag is set. Each pass allocates native buffers, waits on the controller,
 * checks the result code, parses the XML, stores status and exposures, grows the buffer size and
 * delivers finished items. All Prox data goes into one pending item at index 0, which is handed
 * over as soon as it is marked completed. Any items left pending are delivered once the loop ends.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.exceptions.PmiiTimeoutException;
import com.taltalor.pmiiwrapper.exceptions.XmlParseException;
import com.taltalor.pmiiwrapper.image.PmiiProxData;
import com.taltalor.pmiiwrapper.xml.options.WaitForCaptureDataOptions;
import com.taltalor.pmiiwrapper.xml.results.Exposure;
import com.taltalor.pmiiwrapper.xml.results.ProxCaptureInfo;
import com.taltalor.pmiiwrapper.xml.results.WaitForCaptureDataResults;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles data reception from PMII SDK.
 * P.S Some overly-defensive null checks.
 *
 */
class ProxDataReceiver {

    private static final Logger logger = LoggerFactory.getLogger(ProxDataReceiver.class);

    private final PmiiController pmiiController;

    /**
     * Set by reviewPmiiResult on a completed or unexpected result code, and by storeStatus when
     * only connection info was requested and the unit is connected.
     */
    private boolean completed;



    /**
     * Passed by reference to waitForCaptureData and read back afterwards as the number of returned
     * items, so increaseFrameCountIfNecessary puts it back to two.
     */
    private final IntByReference allocatedItemsCount = new IntByReference(2);

    /**
     * Byte capacity of each buffer item. It starts at 32768 and only ever grows, in
     * increaseFrameSizeIfNecessary.
     */
    private int allocatedFrameSize = 32768;

    /**
     * Items still being filled, keyed by frame index. In practice only index 0 is used, and an
     * entry is removed as soon as it is delivered.
     */
    private final Map<Integer, PmiiProxData> pendingData = new HashMap<>();

    /**
     * This method will be called for each completed data item
     */
    private final Consumer<PmiiProxData> dataConsumer;

    /**
     * Stores indices of returned data.
     */
    private final Set<Integer> returnedData = new HashSet<>();

    public ProxDataReceiver(PmiiController pmiiController, Consumer<PmiiProxData> dataConsumer) {
        this.pmiiController = pmiiController;
        this.dataConsumer = dataConsumer;
    }

    private boolean isDataRemaining() {
        return !completed;
    }

    /**
     * Main method for intializing data receiving for Prox
     *
     * @param waitForCaptureDataOptions
     * @param onlyGetConnectionMetadata
     * @throws PmiiCaptureException
     */
    public void waitForReceivedProxData(Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions, boolean onlyGetConnectionMetadata) throws PmiiCaptureException {
        // A timeout returns from getDataForProx without setting completed, so the loop simply
        // retries; PmiiCaptureException ends the loop and skips delivery of pending data.
        while (isDataRemaining()) {
            getDataForProx(waitForCaptureDataOptions, onlyGetConnectionMetadata);
        }
        // Delivers whatever was not marked completed during the loop, so partial data still
        // reaches the consumer.
        returnData(pendingData.values());
    }

    /**
     * Method for forwarding data prom PMII.
     *
     * @param waitForCaptureDataOptions
     * @param onlyGetConnectionMetadata
     * @throws PmiiCaptureException
     */
    private void getDataForProx(Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions, boolean onlyGetConnectionMetadata) throws PmiiCaptureException {
        // Allocate buffer item
        PmiiBufferItem[] buffers = createBuffers();

        // Wait for capture data
        PmiiResponse pmiiResponse = waitForCaptureData(buffers, waitForCaptureDataOptions);

        // Fresh buffers are made on every pass, so a timed-out pass just drops its buffers.
        try {
            // Check return codes, maybe raise exception
            reviewPmiiResult(pmiiResponse.resultCode);
        } catch (PmiiTimeoutException e) {
            // Ignore and try again
            logger.warn("Response review failed: ", e);
            // Returning here skips parsing and buffer growth for this pass.
            return;
        }
        // Parsing runs even after a buffer-capacity result, so items PMII already wrote and any
        // nextFrames size hint are still used.
        WaitForCaptureDataResults results = getResults(pmiiResponse);
        // Store data
        storeData(results, onlyGetConnectionMetadata);
        // Log capture finish info
        checkIfCaptureIsFinished(results);
        // Adjust frame count and size if necessary for a smooth operation in the future
        increaseFrameCountAndSizeIfNecessary(results);
        // Release received data
        returnReceivedData();
    }

    /**
     * Utility method for creating buffers
     * @return
     */
    private PmiiBufferItem[] createBuffers() {
        // toArray allocates the requested number of structures, with this instance as the first
        // element.
        PmiiBufferItem initialBufferItem = new PmiiBufferItem();
        // automatically allocated items...
        PmiiBufferItem[] buffers = (PmiiBufferItem[]) initialBufferItem.toArray(allocatedItemsCount.getValue());
        // allocate frame items and set frame sizes
        for (PmiiBufferItem item : buffers) {
            item.capacity = allocatedFrameSize;
            // Each item gets its own native Memory block of allocatedFrameSize bytes.
            if (item.capacity != 0) {
                item.data = new Memory(item.capacity);
            }
        }
        return buffers;
    }

    /**
     * Returns all items that have been completed
     */
    private void returnReceivedData() {
        // Picks the items flagged completed by storeStatus or storeExposures in this pass.
        Map<Integer, PmiiProxData> completed = pendingData.entrySet()
                .stream()
                .filter(e -> e.getValue().isCompleted())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // Removing them stops waitForReceivedProxData from delivering them a second time after the
        // loop.
        pendingData.keySet().removeAll(completed.keySet());
        completed.values().forEach(s -> returnedData.add(0));
        returnData(completed.values());
    }

    /**
     * Main data returning method. Will call data consumer for each item
     * @param collection
     */
    private void returnData(Collection<PmiiProxData> collection) {
        // The consumer is called once per item, in the collection's iteration order.
        collection.forEach(dataConsumer);
    }




    //*********************** PMII ACTION METHODS ***********************/


    /**
     * Waits for PMII data and returns the result.
     * @param buffers
     * @param waitForCaptureDataOptions
     * @return
     * @throws PmiiCaptureException
     */
    private PmiiResponse waitForCaptureData(PmiiBufferItem[] buffers, Optional<WaitForCaptureDataOptions> waitForCaptureDataOptions) throws PmiiCaptureException {
        // PMII data receiving (captured frames...)
        return pmiiController.waitForCaptureData(waitForCaptureDataOptions, buffers[0], allocatedItemsCount);
    }



    /**
     * Early review of return code
     * @param pmiiResult
     * @throws PmiiCaptureException
     * @throws PmiiTimeoutException
     */
    private void reviewPmiiResult(PmiiResult pmiiResult) throws PmiiCaptureException, PmiiTimeoutException {
        // Only timeouts and hard errors throw. Buffer-capacity, completed and unknown codes let
        // the pass go on to parse results.
        if (pmiiResult.equals(PmiiResult.PMII_OK)) {
            logger.info("Returned with  " + allocatedItemsCount.getValue() + " items.");
        } else if (pmiiResult.equals(PmiiResult.PMII_CAPTURE_BUFFER_CAPACITY)) {
            logger.info("The next frame to write requires larger buffer. PMII might have written some items before returning. App should grow the item's buffer and retry.");
        } else if (pmiiResult.equals(PmiiResult.PMII_TIMEOUT)) {
            logger.info("Timeout, retrying");
            // Caught in getDataForProx, which turns it into a retry.
            throw new PmiiTimeoutException("Timeout");
        } else if (pmiiResult.equals(PmiiResult.PMII_CAPTURE_COMPLETED)) {
            logger.info("Capture is completed: nothing new becomes available until capture is restarted.");
            // The current pass still stores and delivers its data before the loop stops.
            completed = true;
        } else if (pmiiResult.equals(PmiiResult.PMII_CAPTURE_NOT_RUNNING)) {
            logger.error("Must call start_capture() before first capture session and after a session has completed");
            // Propagates out of waitForReceivedProxData, so pending items are not delivered.
            throw new PmiiCaptureException("Capture not running");
        } else if (pmiiResult.equals(PmiiResult.PMII_CONCURRENT) || pmiiResult.equals(PmiiResult.PMII_UNSUPPORTED) || pmiiResult.equals(PmiiResult.PMII_FAILURE)) {
            logger.error("PMII error occurred: " + pmiiResult.value + ". Capture needs to be aborted.");
            throw new PmiiCaptureException("Capture aborted: " + pmiiResult.value);
        } else {
            logger.error("Unexpected return code: " + pmiiResult.value + ". Finishing capture.");
            // Unknown codes end the capture quietly instead of throwing.
            completed = true;
        }
    }


    //******** RESULTS (XML) HANDLING ***********/

    /**
     * Parse results from xml-string.
     * @param response
     * @return
     * @throws PmiiCaptureException
     */
    private WaitForCaptureDataResults getResults(PmiiResponse response) throws PmiiCaptureException {
        String resultsXmlAsString = response.xmlData;

        logger.info("ResultsXml:\n" + resultsXmlAsString);
        WaitForCaptureDataResults waitForCaptureResults;
        try {
            // A null or empty XML string is treated as a parse failure, so the caller sees a
            // PmiiCaptureException for both cases.
            if(resultsXmlAsString == null || resultsXmlAsString.isEmpty()) {
                throw new XmlParseException("ResultsXml is empty");
            }
            waitForCaptureResults = WaitForCaptureDataResults.parse(resultsXmlAsString);
        } catch (XmlParseException e) {
            throw new PmiiCaptureException("Failed to parse xml: ", e);
        }
        return waitForCaptureResults;
    }

    /**
     * Set connection statuses for Prox, for further use.
     * @param proxCaptureInfo
     * @param onlyGetConnectionInfo
     */
    private void storeStatus(ProxCaptureInfo proxCaptureInfo, boolean onlyGetConnectionInfo) {
        // Without a status element nothing is stored, and the pass cannot end the loop through
        // this method.
        if(proxCaptureInfo.connectionStatus != null) {
            PmiiProxConnectionMetadata proxConnectionMetadata = new PmiiProxConnectionMetadata();
            try {
                // This method resolves the "connection status"-string to an actual enum value in proxConnectionMetadata
                proxConnectionMetadata.setConnectionStatus(proxCaptureInfo.connectionStatus);
            } catch (XmlParseException e) {
                logger.error("Invalid Prox capture info XML received: ", e);
                // An unrecognised status stores nothing, so no metadata is attached for this pass.
                return;
            }

            if(proxConnectionMetadata.connectionStatus == PmiiProxConnectionMetadata.ProxConnectionStatus.CONNECTED) {
                logger.info("Prox connection established.");
                if(onlyGetConnectionInfo) {
                    // Ends the loop after this pass, which is how a connection-only query finishes
                    // without waiting for capture completion.
                    completed = true; // Do not call again
                }
            }
            else if(proxConnectionMetadata.connectionStatus == PmiiProxConnectionMetadata.ProxConnectionStatus.RESERVED) {
                logger.info("Prox connected to someone else.");
                if(proxCaptureInfo.reserverId != null) {
                    logger.info("  Prox reserved by: " + proxCaptureInfo.reserverId);
                    proxConnectionMetadata.reserverId = proxCaptureInfo.reserverId;
                }
            } else {
                logger.info("Prox not connected.");
            }

            // Serial numbers are copied whatever the status is.
            if(proxCaptureInfo.connectorBoxSerialNo != null) {
                proxConnectionMetadata.connectorBoxSerialNo = proxCaptureInfo.connectorBoxSerialNo;
            }

            if(proxCaptureInfo.xrayUnitSerialNo != null) {
                proxConnectionMetadata.xrayUnitSerialNo = proxCaptureInfo.xrayUnitSerialNo;
            }
            // A new metadata object is made on every call, so this replaces any set earlier on the
            // same pending item.
            getDataWithIndex(0).setConnectionMetadata(proxConnectionMetadata);
            // Marking it completed makes returnReceivedData deliver it at the end of this same
            // pass.
            getDataWithIndex(0).setIsCompleted(true);
        }
    }

    /**
     * Store exposures for further use.
     * @param proxCaptureInfo
     */
    private void storeExposures(ProxCaptureInfo proxCaptureInfo) {
        // A missing or empty exposure list leaves the pending item unchanged and not completed.
        if(proxCaptureInfo.exposures != null && proxCaptureInfo.exposures.size() > 0) {
            for(Exposure exposure : proxCaptureInfo.exposures) {
                storeExposure(exposure);
            }
            getDataWithIndex(0).setIsCompleted(true);
        }
    }

    /**
     * Store single exposure for further use, into frame 0.
     * @param exposure
     */
    private void storeExposure(Exposure exposure) {
        getDataWithIndex(0).addExposure(exposure);
    }

    /**
     * Store Prox-related data from capture response xml to a PmiiProxData instance, for further use
     * @param results
     * @param onlyGetConnectionInfo
     */
    private void storeData(WaitForCaptureDataResults results, boolean onlyGetConnectionInfo) {
        // Status is stored before exposures, so both end up on the same index-0 item and are
        // delivered together in one pass.
        if(results != null && results.proxCaptureInfo != null) {
            storeStatus(results.proxCaptureInfo, onlyGetConnectionInfo);
            storeExposures(results.proxCaptureInfo);
        }
    }

    /**
     * Utility for generating a map of received Data from PMII events
     * @param index as int
     * @return instance of PmiiProxData as generated by the frame index
     */
    private PmiiProxData getDataWithIndex(int index) {
        // Creates a new empty item on first access. After an item is delivered and removed, the
        // next access starts a fresh one.
        return pendingData.computeIfAbsent(index, i -> new PmiiProxData());
    }

    /**
     * Logs the "finished"-field from received data, if present.
     * @param results
     */
    private void checkIfCaptureIsFinished(WaitForCaptureDataResults results) {
        // The finished element is only logged; ending the loop depends on the result code or on
        // storeStatus.
        if (results.finished != null) {
            // Contains <finished>-element
            logger.info("finished: " + results.finished.message + ", return code: " + results.finished.resultCode + "/" + results.finished.resultCodeName);
        }
    }

    /**
     * Increases possible frame size and count, for a smoother operation in the future
     * @param results
     */
    private void increaseFrameCountAndSizeIfNecessary(WaitForCaptureDataResults results) {
        // Without a nextFrames element the buffer count and size stay as they are.
        if (results.nextFrames != null) {
            // Results describe the next frames
            increaseFrameCountIfNecessary(results);
            increaseFrameSizeIfNecessary(results);
        }
    }

    /**
     * Sets the frame count used for the next capture call.
     * @param results
     */
    private void increaseFrameCountIfNecessary(WaitForCaptureDataResults results) {
        allocatedItemsCount.setValue(2);
    }

    /**
     * Increases possible frame size for a smoother operation in the future.
     * @param results
     */
    private void increaseFrameSizeIfNecessary(WaitForCaptureDataResults results) {
        // The new size is twice the announced frame size. For example, 32768 with a frameSize of
        // 40000 becomes 80000; an equal frameSize of 32768 gives 65536; a frameSize of 20000
        // leaves it unchanged.
        if (allocatedFrameSize <= results.nextFrames.frameSize) {
            logger.info("Frame buffer size increased: " + allocatedFrameSize + " -> " + results.nextFrames.frameSize * 2);
            allocatedFrameSize = results.nextFrames.frameSize * 2;
        }
    }

}
