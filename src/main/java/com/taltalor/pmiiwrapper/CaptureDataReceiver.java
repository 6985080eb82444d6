/*
 * The receive loop shared by the image and jaw-motion receivers: each pass hands fresh native
 * buffers to waitForCaptureData, checks the result code, parses the results XML and lets the
 * subclass store what arrived, until the capture completes. Buffers grow as the results announce
 * larger or more frames.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.exceptions.XmlParseException;
import com.taltalor.pmiiwrapper.xml.options.WaitForCaptureDataOptions;
import com.taltalor.pmiiwrapper.xml.results.WaitForCaptureDataResults;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class CaptureDataReceiver {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final PmiiController pmiiController;

    /** Results of the last pass that brought any; null until then. */
    WaitForCaptureDataResults receivedResults;

    private boolean completed;
    private final IntByReference itemCount = new IntByReference();
    private int allocatedItemCount = 2;
    private int allocatedFrameSize = 1 << 20;

    CaptureDataReceiver(PmiiController pmiiController) {
        this.pmiiController = pmiiController;
    }

    /** Keeps what one pass brought; items holds the bytes of the returned buffers in order. */
    protected abstract void store(WaitForCaptureDataResults results, List<byte[]> items);

    /** Called once the capture has completed. */
    protected void finish() {
    }

    protected void receiveUntilCompleted(Optional<WaitForCaptureDataOptions> options) throws PmiiCaptureException {
        while (!completed) {
            PmiiBufferItem[] buffers = (PmiiBufferItem[]) new PmiiBufferItem().toArray(allocatedItemCount);
            for (PmiiBufferItem item : buffers) {
                item.capacity = allocatedFrameSize;
                item.data = new Memory(allocatedFrameSize);
            }
            itemCount.setValue(allocatedItemCount);
            PmiiResponse response = pmiiController.waitForCaptureData(options, buffers[0], itemCount);
            if (!review(response.resultCode)) {
                continue;
            }
            if (response.xmlData == null || response.xmlData.isEmpty()) {
                continue;
            }
            WaitForCaptureDataResults results;
            try {
                results = WaitForCaptureDataResults.parse(response.xmlData);
            } catch (XmlParseException e) {
                throw new PmiiCaptureException("Failed to parse xml: ", e);
            }
            receivedResults = results;
            List<byte[]> items = new ArrayList<>();
            for (int i = 0; i < Math.min(itemCount.getValue(), buffers.length); i++) {
                items.add(buffers[i].data.getByteArray(0, buffers[i].length));
            }
            store(results, items);
            if (results.finished != null) {
                logger.info("finished: " + results.finished.message + ", return code: "
                        + results.finished.resultCode + "/" + results.finished.resultCodeName);
            }
            if (results.nextFrames != null) {
                allocatedItemCount = Math.max(allocatedItemCount, results.nextFrames.frameCount);
                if (allocatedFrameSize <= results.nextFrames.frameSize) {
                    allocatedFrameSize = results.nextFrames.frameSize * 2;
                }
            }
        }
        finish();
    }

    /**
     * False for a timeout (wait again); throws for errors that abort the capture; marks the capture
     * completed for PMII_CAPTURE_COMPLETED and unknown codes.
     */
    private boolean review(PmiiResult result) throws PmiiCaptureException {
        switch (result) {
            case PMII_OK:
            case PMII_CAPTURE_BUFFER_CAPACITY:
                return true;
            case PMII_TIMEOUT:
                return false;
            case PMII_CAPTURE_NOT_RUNNING:
                throw new PmiiCaptureException("Capture not running");
            case PMII_CONCURRENT:
            case PMII_UNSUPPORTED:
            case PMII_FAILURE:
                throw new PmiiCaptureException("Capture aborted: " + result.value);
            default:
                logger.info("Capture finished with " + result);
                completed = true;
                return true;
        }
    }
}
