/*
 * One jaw motion frameset as delivered to the caller: the frameset (tracking results and which
 * items hold its camera frames), the frame traits and the data of all items of its pass.
 */
package com.taltalor.pmiiwrapper.image;

import com.taltalor.pmiiwrapper.xml.results.JawMotionFrameset;

import java.util.List;

public class PmiiJawMotionData {
    private final JawMotionFrameset frameset;
    private final FrameTraits frameTraits;
    private final List<byte[]> frames;

    public PmiiJawMotionData(JawMotionFrameset frameset, FrameTraits frameTraits, List<byte[]> frames) {
        this.frameset = frameset;
        this.frameTraits = frameTraits;
        this.frames = frames;
    }

    public JawMotionFrameset getFrameset() {
        return frameset;
    }

    /** Null when the device sent no traits. */
    public FrameTraits getFrameTraits() {
        return frameTraits;
    }

    /** Data of the item at itemIndex, e.g. getFrameset().frameLower.itemIndex. */
    public byte[] getFrame(int itemIndex) {
        return frames.get(itemIndex);
    }

    public List<byte[]> getAllFrames() {
        return frames;
    }
}
