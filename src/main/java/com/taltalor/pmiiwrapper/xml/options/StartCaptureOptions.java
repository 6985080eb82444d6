/*
 * The options document of a capture start, written by JAXB as pmii_start_capture_options: the
 * adapter to capture with, the enabled feature values, patient and user, and the optional jaw
 * motion pieces, intraoral template, preloaded dataset and capture UI window.
 */
package com.taltalor.pmiiwrapper.xml.options;

import com.taltalor.pmiiwrapper.PersonInfo;
import com.taltalor.pmiiwrapper.image.Dataset;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_start_capture_options")
public class StartCaptureOptions extends Options {
    @XmlElement(name = "adapter_name")
    public String adapterName;

    @XmlElementWrapper(name = "enabled_features")
    @XmlElement(name = "feature")
    public final ArrayList<String> enabledFeatures = new ArrayList<>();

    @XmlElement(name = "patient_info")
    public PersonInfo patientInfo;

    @XmlElement(name = "user_info")
    public PersonInfo userInfo;

    @XmlElement(name = "jawmotion_tracking_piece_lower")
    public JawMotionTrackingPiece jawMotionTrackingPieceLower;

    @XmlElement(name = "jawmotion_tracking_piece_upper")
    public JawMotionTrackingPiece jawMotionTrackingPieceUpper;

    @XmlElement(name = "intra_template_config")
    public IntraTemplateConfig intraTemplateConfig;

    @XmlElement(name = "dataset")
    public Dataset dataset;

    @XmlElement(name = "cui_window_config")
    public CuiWindowConfig cuiWindowConfig;
}
