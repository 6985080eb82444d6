/*
 * Receives the images of a capture: frames arriving for one dataset are gathered into one
 * PmiiImage, which goes to the consumer as soon as all its announced items have arrived; images
 * still open when the capture completes are handed over then. Unsaved scan jobs reported by the
 * device are kept for the caller.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.image.Dataset;
import com.taltalor.pmiiwrapper.image.Frame;
import com.taltalor.pmiiwrapper.image.PmiiImage;
import com.taltalor.pmiiwrapper.xml.options.WaitForCaptureDataOptions;
import com.taltalor.pmiiwrapper.xml.results.UnsavedScanJob;
import com.taltalor.pmiiwrapper.xml.results.WaitForCaptureDataResults;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

class DataReceiver extends CaptureDataReceiver {

    private final Consumer<PmiiImage> imageConsumer;
    private final Map<Integer, PmiiImage> pendingImages = new LinkedHashMap<>();
    private ArrayList<UnsavedScanJob> unsavedScanJobs = new ArrayList<>();
    private ArrayList<PmiiImage> returnedImages;

    DataReceiver(PmiiController pmiiController, Consumer<PmiiImage> imageConsumer) {
        super(pmiiController);
        this.imageConsumer = imageConsumer;
    }

    /**
     * Blocks until the capture completes; every delivered image is also added to returnedImages
     * when that is not null.
     */
    void waitForReceived(Optional<WaitForCaptureDataOptions> options, ArrayList<PmiiImage> returnedImages)
            throws PmiiCaptureException {
        this.returnedImages = returnedImages;
        receiveUntilCompleted(options);
    }

    ArrayList<UnsavedScanJob> getUnsavedScanJobs() {
        return unsavedScanJobs;
    }

    @Override
    protected void store(WaitForCaptureDataResults results, List<byte[]> items) {
        if (results.unsavedScanJobs != null) {
            unsavedScanJobs = results.unsavedScanJobs;
        }
        if (results.manifest != null) {
            logger.info("Capture manifest: " + results.manifest.datasetCount + " dataset(s)");
        }
        if (results.datasets == null) {
            return;
        }
        for (Dataset dataset : results.datasets) {
            List<Frame> frames = dataset.frames;
            PmiiImage image = pendingImages.computeIfAbsent(dataset.index, i -> new PmiiImage(dataset));
            image.update(dataset);
            if (frames != null) {
                for (Frame frame : frames) {
                    if (frame.index >= 0 && frame.index < items.size()) {
                        image.addFrame(frame, items.get(frame.index));
                    } else {
                        logger.warn("Frame refers to missing item " + frame.index);
                    }
                }
            }
            if (dataset.estimateItemCount >= 0 && dataset.returnedItemCount >= dataset.estimateItemCount) {
                deliver(pendingImages.remove(dataset.index));
            }
        }
    }

    @Override
    protected void finish() {
        new ArrayList<>(pendingImages.values()).forEach(this::deliver);
        pendingImages.clear();
    }

    private void deliver(PmiiImage image) {
        if (returnedImages != null) {
            returnedImages.add(image);
        }
        imageConsumer.accept(image);
    }
}
