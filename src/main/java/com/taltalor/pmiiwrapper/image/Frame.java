/*
 * One frame of a dataset, bound by JAXB: index is the position of its data among the buffer items
 * of the same call, then size, pixel type and format of the data, and the device-specific traits
 * and metadata.
 */
package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

public class Frame {
    @XmlElement(name = "index")
    public int index;

    @XmlElement(name = "width")
    public int width;

    @XmlElement(name = "height")
    public int height;

    @XmlElement(name = "data_size_in_bytes")
    public int dataSizeInBytes;

    /** Pixel type, e.g. "uint16". */
    @XmlElement(name = "datatype")
    public String datatype;

    /** Data format, e.g. "raw" or "png". */
    @XmlElement(name = "image_format")
    public String imageFormat;

    @XmlElement(name = "proscanner2_frame_traits")
    public Proscanner2FrameTraits proscanner2FrameTraits;

    @XmlElement(name = "metadata")
    public PmiiMetadata metadata;
}
