/*
 * The jaw motion part of a wait for capture data: the traits of the camera frames and the framesets
 * of this pass.
 */
package com.taltalor.pmiiwrapper.xml.results;

import com.taltalor.pmiiwrapper.image.FrameTraits;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;

public class JawMotionDataset {
    @XmlElement(name = "frame_traits")
    public FrameTraits frameTraits;

    @XmlElement(name = "frameset")
    public ArrayList<JawMotionFrameset> framesets;
}
