/*
 * What a caller asks of one capture: the device, the enabled features, patient and user, and the
 * optional jaw motion pieces, intraoral template, preloaded dataset and capture UI window. The
 * wrapper turns it into StartCaptureOptions; stopCaptureAutomatically makes it stop the capture once
 * all data has been received.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.image.Dataset;
import com.taltalor.pmiiwrapper.xml.options.CuiWindowConfig;
import com.taltalor.pmiiwrapper.xml.options.IntraTemplateConfig;
import com.taltalor.pmiiwrapper.xml.options.JawMotionTrackingPiece;

import java.util.LinkedHashSet;
import java.util.Set;

public class CaptureOptions {
    public PmiiDevice device;
    public final Set<EnabledFeature> enabledFeatures = new LinkedHashSet<>();
    public PersonInfo patientInfo;
    public PersonInfo userInfo;
    public boolean stopCaptureAutomatically = true;
    public JawMotionTrackingPiece jawMotionTrackingPieceLower;
    public JawMotionTrackingPiece jawMotionTrackingPieceUpper;
    public IntraTemplateConfig intraTemplateConfig;
    public Dataset dataset;
    public CuiWindowConfig cuiWindowConfig;

    @Override
    public String toString() {
        return "CaptureOptions [device=" + device + ", enabledFeatures=" + enabledFeatures
                + ", stopCaptureAutomatically=" + stopCaptureAutomatically + "]";
    }
}
