/*
 * What the next wait for capture data will return: how many frames and the size of the largest,
 * so the receiver can allocate large enough buffers.
 */
package com.taltalor.pmiiwrapper.xml.results;

import javax.xml.bind.annotation.XmlElement;

public class NextFrames {
    @XmlElement(name = "frame_count")
    public int frameCount;

    @XmlElement(name = "frame_size")
    public int frameSize;
}
