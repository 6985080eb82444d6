/*
 * One received image: the dataset it belongs to, whose frames list holds the frames received so
 * far, and the data of those frames in the same order.
 */
package com.taltalor.pmiiwrapper.image;

import java.util.ArrayList;

public class PmiiImage {
    private final Dataset dataset;
    private final ArrayList<byte[]> frames = new ArrayList<>();

    /** Starts from the first dataset element received; its frames are added through addFrame. */
    public PmiiImage(Dataset dataset) {
        this.dataset = dataset;
        this.dataset.frames = new ArrayList<>();
    }

    /** Takes over the counts (and traits, when given) of a later element of the same dataset. */
    public void update(Dataset latest) {
        dataset.estimateItemCount = latest.estimateItemCount;
        dataset.currentItemCount = latest.currentItemCount;
        dataset.returnedItemCount = latest.returnedItemCount;
        if (latest.frameTraits != null) {
            dataset.frameTraits = latest.frameTraits;
        }
    }

    public void addFrame(Frame frame, byte[] data) {
        dataset.frames.add(frame);
        frames.add(data);
    }

    public Dataset getDataset() {
        return dataset;
    }

    /** Frame data in the order of getDataset().frames. */
    public ArrayList<byte[]> getAllFrames() {
        return frames;
    }
}
