/*
 * Receives a jaw motion capture: every frameset that arrives goes to the consumer at once, with the
 * camera frames of its pass and the latest frame traits, until the capture completes.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.image.FrameTraits;
import com.taltalor.pmiiwrapper.image.PmiiJawMotionData;
import com.taltalor.pmiiwrapper.xml.options.WaitForCaptureDataOptions;
import com.taltalor.pmiiwrapper.xml.results.JawMotionDataset;
import com.taltalor.pmiiwrapper.xml.results.JawMotionFrameset;
import com.taltalor.pmiiwrapper.xml.results.WaitForCaptureDataResults;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Only frameTraits carries over from one pass to the next; each frameset is handed on in the pass
 * it arrives in.
 */
class JawMotionDataReceiver extends CaptureDataReceiver {

    private final Consumer<PmiiJawMotionData> dataConsumer;
    /**
     * Latest traits seen in any pass; it stays null until a dataset brings traits, and later
     * datasets without traits reuse the last ones kept.
     */
    private FrameTraits frameTraits;

    JawMotionDataReceiver(PmiiController pmiiController, Consumer<PmiiJawMotionData> dataConsumer) {
        super(pmiiController);
        this.dataConsumer = dataConsumer;
    }

    void waitForReceivedJawMotionData(Optional<WaitForCaptureDataOptions> options) throws PmiiCaptureException {
        receiveUntilCompleted(options);
    }

    @Override
    protected void store(WaitForCaptureDataResults results, List<byte[]> items) {
        JawMotionDataset dataset = results.jawMotionDataset;
        // A pass with no jaw motion dataset, or with one that has no framesets, delivers nothing,
        // and any traits it carries are not kept either.
        if (dataset == null || dataset.framesets == null) {
            return;
        }
        if (dataset.frameTraits != null) {
            frameTraits = dataset.frameTraits;
        }
        // Every frameset of a pass gets the same items list, so each PmiiJawMotionData sees all
        // buffers returned in that pass, not just its own.
        for (JawMotionFrameset frameset : dataset.framesets) {
            dataConsumer.accept(new PmiiJawMotionData(frameset, frameTraits, items));
        }
    }
}
