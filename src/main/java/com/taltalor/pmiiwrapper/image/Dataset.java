/*
 * One dataset of a capture, bound by JAXB: its index and kind, how many items are expected
 * (estimateItemCount, -1 when unknown), captured and returned so far, the traits shared by its
 * frames and the frames themselves. The same shape is sent back to PmiiApi to preload a study.
 */
package com.taltalor.pmiiwrapper.image;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

public class Dataset {
    @XmlElement(name = "index")
    public int index;

    @XmlElement(name = "kind")
    public String kind;

    @XmlElement(name = "estimate_item_count")
    public int estimateItemCount;

    @XmlElement(name = "current_item_count")
    public int currentItemCount;

    @XmlElement(name = "returned_item_count")
    public int returnedItemCount;

    @XmlElement(name = "is_reprocessed")
    public boolean isReprocessed;

    @XmlElement(name = "frame_traits")
    public FrameTraits frameTraits;

    @XmlElementWrapper(name = "frames")
    @XmlElement(name = "frame")
    public ArrayList<Frame> frames;

    public ImageKind getImageKind() {
        return ImageKind.fromValue(kind);
    }
}
