/*
 * Traits shared by the frames of a dataset, bound by JAXB: the frame size and the capture metadata.
 */
package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

public class FrameTraits {
    @XmlElement(name = "frame_width")
    public int frameWidth;

    @XmlElement(name = "frame_height")
    public int frameHeight;

    @XmlElement(name = "metadata")
    public FrameTraitsMetadata frameTraitsMetadata;
}
